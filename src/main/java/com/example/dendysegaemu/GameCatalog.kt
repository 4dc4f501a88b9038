/*
 * Builds the game list from the ROMs bundled under assets/roms/<folder> for each system, followed
 * by the imported games. Covers under assets/covers/<folder> are matched to ROMs through a
 * normalized name key.
 */
package com.example.dendysegaemu

import android.content.Context

object GameCatalog {
    private val COVER_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

    fun games(context: Context): List<GameCatalogEntry> =
        EmuSystem.entries.flatMap { bundledGames(context, it) } + ImportedGameLibrary.entries(context)

    private fun bundledGames(context: Context, system: EmuSystem): List<GameCatalogEntry> {
        // A failure while listing one system's assets yields no games for that system, and the
        // other systems are still listed.
        return try {
            val roms = "roms/${system.assetDirectory}"
            val covers = "covers/${system.assetDirectory}"
            val coverFiles = context.assets.list(covers).orEmpty().filter {
                it.substringAfterLast('.', "").lowercase() in COVER_EXTENSIONS
            }.associateBy(::coverKey)

            context.assets.list(roms).orEmpty()
                .filter { it.endsWith(".${system.romExtension}", ignoreCase = true) }
                .sortedBy { it.lowercase() }
                .map { name ->
                    val key = coverKey(name)
                    // The ID is the file name's hash written as unsigned hex, so a hash of -1
                    // gives "gb_ffffffff" for a Game Boy ROM. The same name always gives the same
                    // ID, so favorites stay attached across runs.
                    val id = "${system.idPrefix}_${name.hashCode().toUInt().toString(16)}"
                    GameCatalogEntry(
                        id = id,
                        title = name.removeSuffixIgnoreCase(".${system.romExtension}"),
                        category = system.displayName,
                        ageRating = "0+",
                        system = system,
                        iconRes = R.drawable.ic_game_placeholder,
                        screenshotRes = emptyList(),
                        description = system.displayName,
                        romAssetPath = "$roms/$name",
                        coverAssetPath = coverFiles[key]?.let { "$covers/$it" }
                    )
                }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun String.removeSuffixIgnoreCase(suffix: String): String =
        if (endsWith(suffix, ignoreCase = true)) dropLast(suffix.length) else this

    /**
     * Drops the last extension, then any remaining .gb or .gbc, then trailing ']' characters and
     * spaces, and finally lowercases the result. For example, "Tetris.gb.png" and "Tetris.gb" both
     * become "tetris". When two covers share a key, associateBy keeps the last one.
     */
    private fun coverKey(name: String): String =
        name.substringBeforeLast('.', name)
            .removeSuffixIgnoreCase(".gb")
            .removeSuffixIgnoreCase(".gbc")
            .trimEnd(']', ' ')
            .lowercase()
}
