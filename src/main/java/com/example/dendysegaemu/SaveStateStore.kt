/*
 * Manages save-state files for one game in a directory under filesDir/save_states/<lowercased
 * system name>. The directory name is the 64-character SHA-256 hex of "SYSTEMNAME|romPath", so the
 * same ROM path under another system gets its own directory. list returns the .state files newest
 * first by modification time, and createFile returns an unused timestamped path without creating
 * the file.
 */
package com.example.dendysegaemu

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object SaveStateStore {

    data class Entry(
        val file: File,
        val createdAt: Long,
    )

    fun list(context: Context, system: EmuSystem, romPath: String): List<Entry> {
        val dir = gameDirectory(context, system, romPath)
        /**
         * listFiles returns null when the directory does not exist yet, which becomes an empty
         * list.
         */
        return dir.listFiles { file -> file.isFile && file.extension == "state" }
            ?.map { file -> Entry(file = file, createdAt = file.lastModified()) }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }

    fun createFile(context: Context, system: EmuSystem, romPath: String): File? {
        val dir = gameDirectory(context, system, romPath)
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        // If state_1000.state already exists, the timestamp is bumped by one millisecond to
        // state_1001.state, and so on until a free name is found.
        var timestamp = System.currentTimeMillis()
        var candidate = File(dir, "state_$timestamp.state")
        while (candidate.exists()) {
            timestamp += 1
            candidate = File(dir, "state_$timestamp.state")
        }
        return candidate
    }

    fun delete(entry: Entry): Boolean {
        return entry.file.delete()
    }

    private fun gameDirectory(context: Context, system: EmuSystem, romPath: String): File {
        val key = "${system.name}|$romPath"
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
        return File(context.filesDir, "save_states/${system.name.lowercase(Locale.ROOT)}/$hash")
    }
}
