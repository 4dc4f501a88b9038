/*
 * Copies Game Boy and Game Boy Color ROMs picked through the storage access framework into app
 * storage and lists them as catalog entries. Both import entry points build (uri, display name)
 * pairs and pass them to importGames. importGames filters by extension, works out the system
 * (looking inside zip archives), skips duplicates, hands the copy to RomLocator.importFromUri and
 * copies a matching cover. It then rewrites the whole JSON list in SharedPreferences, which
 * entries reads back.
 */
package com.example.dendysegaemu

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Пользовательская библиотека: ROM-файлы копируются во внутреннее хранилище приложения
 * (через SAF — выбор пользователя), метаданные хранятся в SharedPreferences.
 */
object ImportedGameLibrary {
    private val gbExt = setOf("gb")
    private val gbcExt = setOf("gbc")
    private val imageExt = setOf("png", "jpg", "jpeg", "webp")

    /**
     * For a name without a dot, ext gives an empty string and base gives the whole name, e.g.
     * "Tetris.GB" gives "gb" and "Tetris".
     */
    private fun String.ext() = substringAfterLast('.', "").lowercase()
    private fun String.base() = substringBeforeLast('.', this)

    /**
     * Files with an unsupported extension, such as cover images, are counted in none of the three
     * totals.
     */
    data class ImportResult(val imported: Int, val skipped: Int, val failed: Int)

    fun entries(context: Context): List<GameCatalogEntry> = stored(context).map {
        GameCatalogEntry(
            it.id, it.title, "Добавлено с носителя", "0+", it.system,
            R.drawable.ic_game_placeholder, emptyList(), "Добавлено с носителя",
            coverFilePath = it.cover
        )
    }

    /**
     * URIs whose display name cannot be queried are dropped without being counted, and no covers
     * are matched for them.
     */
    fun importFromUris(context: Context, uris: List<Uri>): ImportResult =
        importGames(context, uris.mapNotNull { uri -> displayName(context, uri)?.let { uri to it } }, emptyMap())

    fun importFromFolder(context: Context, tree: Uri): ImportResult {
        // Only direct child files are listed, so subfolders are not scanned; if the tree cannot be
        // opened the result is all zeros.
        val documents = DocumentFile.fromTreeUri(context, tree)?.listFiles().orEmpty().filter { it.isFile }
        // Images are matched to ROMs by file name without extension.
        val covers = documents
            .filter { it.name.orEmpty().ext() in imageExt }
            .associateBy { it.name.orEmpty().base().lowercase() }
        // Images are passed along with the ROMs; importGames drops them by extension.
        return importGames(context, documents.map { it.uri to it.name.orEmpty() }, covers)
    }

    /**
     * The lock makes the read, modify and rewrite of the stored list atomic across concurrent
     * imports.
     */
    @Synchronized
    private fun importGames(
        context: Context,
        files: List<Pair<Uri, String>>,
        coverFiles: Map<String, DocumentFile>
    ): ImportResult {
        // The old list is loaded first so the rewrite keeps earlier imports; if it fails to parse,
        // it starts empty and is overwritten.
        val library = stored(context).toMutableList()
        var imported = 0
        var skipped = 0
        var failed = 0
        val supported = gbExt + gbcExt + "zip"
        files.forEach { (uri, name) ->
            val ext = name.ext()
            if (ext !in supported) return@forEach
            val system = detectSystem(context, uri, name)
            if (system == null) {
                failed++
                return@forEach
            }
            // Because library grows during the loop, duplicates within the same batch are skipped
            // too.
            if (library.any { it.name.equals(name, ignoreCase = true) && it.system == system }) {
                skipped++
                return@forEach
            }
            val id = "import_${UUID.randomUUID()}"
            // For example, "super_mario_land.gb" becomes "Super mario land".
            val title = name.base().replace('_', ' ').trim()
                .replaceFirstChar { it.uppercaseChar() }
            val entry = GameCatalogEntry(
                id, title, "Добавлено с носителя", "0+", system,
                R.drawable.ic_game_placeholder, emptyList(), "Добавлено с носителя"
            )
            // A cover is copied only after the ROM succeeds; if the cover copy fails, the game
            // still counts as imported with no cover.
            if (RomLocator.importFromUri(context, entry, uri)) {
                val cover = coverFiles[name.base().lowercase()]?.let { copyCover(context, id, it) }
                library += Stored(id, title, name, system, cover)
                imported++
            } else failed++
        }
        val json = JSONArray()
        library.forEach {
            json.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("sourceName", it.name)
                    .put("system", it.system.name)
                    .put("coverFilePath", it.cover.orEmpty())
            )
        }
        // The list is written even when nothing was imported, and the result of commit is ignored.
        prefs(context).edit().putString("games", json.toString()).commit()
        return ImportResult(imported, skipped, failed)
    }

    /**
     * The copy is named after the game id plus the source extension; any exception yields null.
     */
    private fun copyCover(context: Context, id: String, source: DocumentFile): String? = runCatching {
        val target = File(File(context.filesDir, "covers"), "$id.${source.name.orEmpty().ext()}")
        target.parentFile?.mkdirs()
        context.contentResolver.openInputStream(source.uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        target.absolutePath
    }.getOrNull()

    private fun detectSystemFromName(name: String): EmuSystem? = when (name.ext()) {
        in gbExt -> EmuSystem.GAME_BOY
        in gbcExt -> EmuSystem.GAME_BOY_COLOR
        else -> null
    }

    private fun detectSystem(context: Context, uri: Uri, name: String): EmuSystem? {
        if (name.ext() != "zip") return detectSystemFromName(name)
        // For archives, the first file entry with a known extension decides the system.
        return runCatching {
            context.contentResolver.openInputStream(uri)?.let { stream ->
                ZipInputStream(stream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // The first matching entry wins, e.g. a zip holding "readme.txt" and then
                        // "game.gbc" gives GAME_BOY_COLOR; entry names with folders still work
                        // because only the last dot counts.
                        if (!entry.isDirectory) detectSystemFromName(entry.name)?.let { return it }
                        entry = zip.nextEntry
                    }
                }
            }
            // A zip with no matching entry, an unreadable stream or a read error gives null, which
            // importGames counts as failed.
            null
        }.getOrNull()
    }

    /**
     * One bad item, such as a missing key or an unknown system name, discards the whole list.
     */
    private fun stored(context: Context): List<Stored> = runCatching {
        val json = JSONArray(prefs(context).getString("games", "[]"))
        List(json.length()) { index ->
            val item = json.getJSONObject(index)
            Stored(
                item.getString("id"),
                item.getString("title"),
                item.getString("sourceName"),
                EmuSystem.valueOf(item.getString("system")),
                item.optString("coverFilePath").takeIf { it.isNotEmpty() }
            )
        }
    }.getOrDefault(emptyList())

    private fun displayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(
            uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // This gives null when the provider lacks the column or returns no rows.
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    }.getOrNull()

    private fun prefs(context: Context) =
        context.getSharedPreferences("imported_games", Context.MODE_PRIVATE)

    /**
     * name holds the original source file name and is used only for duplicate detection.
     */
    private data class Stored(
        val id: String, val title: String, val name: String,
        val system: EmuSystem, val cover: String?
    )
}
