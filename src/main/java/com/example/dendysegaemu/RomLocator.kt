/*
 * Keeps one ROM copy per catalog entry in filesDir/roms, filled either from a bundled asset or
 * from a file the user picks through a Uri. isReady only checks whether a copy or an asset exists.
 * resolve rewrites the cached copy from the asset when the copy is missing or its SHA-256 differs,
 * and then returns its absolute path. importFromUri copies a raw file, or the first matching entry
 * of a zip, into the same location.
 */
package com.example.dendysegaemu

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

object RomLocator {
    /**
     * Names of files in the roms directory that cleanupRemovedBundledRoms deletes.
     */
    private val REMOVED_BUNDLED_ROM_CACHE_FILES = setOf(
        "sega_-709463038.bin",
        "dendy1786_-372675124.nes",
    )

    /**
     * Extensions accepted when scanning zip entries; entry names are lowercased before the lookup.
     */
    private fun romExtensions(system: EmuSystem): Set<String> = when (system) {
        EmuSystem.GAME_BOY -> setOf("gb")
        EmuSystem.GAME_BOY_COLOR -> setOf("gbc")
    }

    /**
     * For example, an entry with id x and romExtension gb maps to filesDir/roms/x.gb; the
     * directory is not created here.
     */
    private fun romFile(context: Context, entry: GameCatalogEntry): File {
        val romsDir = File(context.filesDir, "roms")
        return File(romsDir, "${entry.id}.${entry.system.romExtension}")
    }

    fun cleanupRemovedBundledRoms(context: Context) {
        val romsDir = File(context.filesDir, "roms")
        // Each delete is wrapped on its own so that an exception for one name does not skip the
        // rest; a file that is already gone is simply not deleted.
        REMOVED_BUNDLED_ROM_CACHE_FILES.forEach { name ->
            runCatching { File(romsDir, name).delete() }
        }
    }

    /**
     * A cached file counts as ready without any content check, and an asset counts as ready if it
     * can be opened.
     */
    fun isReady(context: Context, entry: GameCatalogEntry): Boolean {
        if (romFile(context, entry).exists()) {
            return true
        }
        return entry.romAssetPath?.let { assetExists(context, it) } ?: false
    }

    /**
     * Returns null when there is no asset and nothing has been imported, or when refreshing from
     * the asset throws.
     */
    fun resolve(context: Context, entry: GameCatalogEntry): String? {
        val dest = romFile(context, entry)
        val assetPath = entry.romAssetPath

        if (assetPath == null) {
            return if (dest.exists()) dest.absolutePath else null
        }

        // Refresh the cached copy when it is missing or differs from the bundled asset
        val needsUpdate = !dest.exists() || !bundledAssetMatches(context, assetPath, dest)
        if (needsUpdate) {
            return try {
                dest.parentFile?.mkdirs()
                // The asset is copied into a .tmp file first, so an error while reading the asset
                // leaves the existing cached copy untouched.
                val tmp = File(dest.parentFile, dest.name + ".tmp")
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(tmp).use { output ->
                        input.copyTo(output)
                    }
                }
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
                dest.absolutePath
            } catch (error: Exception) {
                null
            }
        }

        return try {
            dest.absolutePath
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Overwrites any existing copy; a null stream, a zip without a matching entry, or an empty
     * result all yield false.
     */
    fun importFromUri(context: Context, entry: GameCatalogEntry, uri: Uri): Boolean {
        val dest = romFile(context, entry)
        dest.parentFile?.mkdirs()

        // Zip detection relies only on the display name, so a zip with an unknown name is copied
        // as a raw file.
        val displayName = queryDisplayName(context, uri).orEmpty().lowercase(Locale.ROOT)
        val isZip = displayName.endsWith(".zip")

        return try {
            val extracted = context.contentResolver.openInputStream(uri)?.use { input ->
                if (isZip) {
                    extractRomFromZip(input, dest, romExtensions(entry.system))
                } else {
                    FileOutputStream(dest).use { output -> input.copyTo(output) }
                    true
                }
            } ?: false
            // A zero-length result counts as failure, and the file is removed like any failed copy.
            extracted && dest.exists() && dest.length() > 0L
        } catch (error: Exception) {
            false
        }.also { if (!it) dest.delete() }
    }

    /**
     * Copies only the first non-directory entry whose extension matches; for example, Game.GB
     * matches gb, and a name with no dot gets an empty extension and is skipped.
     */
    private fun extractRomFromZip(
        input: InputStream,
        dest: File,
        extensions: Set<String>,
    ): Boolean {
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val extension = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                    if (extension in extensions) {
                        FileOutputStream(dest).use { output -> zip.copyTo(output) }
                        // Returning from inside use still closes the zip stream.
                        return dest.length() > 0L
                    }
                }
                entry = zip.nextEntry
            }
        }
        return false
    }

    /**
     * Reads DISPLAY_NAME from the first row; no rows, an absent column, or a failing query all
     * give null.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun assetExists(context: Context, assetPath: String): Boolean {
        return try {
            context.assets.open(assetPath).use { true }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Hashes both streams in full; any Throwable, such as a missing cached file, is treated as a
     * mismatch, so resolve then makes a fresh copy.
     */
    private fun bundledAssetMatches(context: Context, assetPath: String, dest: File): Boolean {
        return try {
            context.assets.open(assetPath).use { assetStream ->
                FileInputStream(dest).use { fileStream ->
                    assetStream.sha256().contentEquals(fileStream.sha256())
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Reads until the end of the stream (-1), passing only the bytes actually read into the
     * digest.
     */
    private fun InputStream.sha256(): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
        }
        return digest.digest()
    }
}
