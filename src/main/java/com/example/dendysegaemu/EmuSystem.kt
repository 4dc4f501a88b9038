/*
 * Lists the supported systems along with the core library, ROM extension, asset folder and ID
 * prefix that each one uses. Both entries load the same core file.
 */
package com.example.dendysegaemu

enum class EmuSystem(
    val displayName: String,
    val coreFileName: String,
    val romExtension: String,
    val assetDirectory: String,
    val idPrefix: String
) {
    GAME_BOY_COLOR(
        displayName = "Game Boy Color",
        coreFileName = "libcore_mgba.so",
        romExtension = "gbc",
        assetDirectory = "gbc",
        idPrefix = "gbc"
    ),
    GAME_BOY(
        displayName = "Game Boy",
        coreFileName = "libcore_mgba.so",
        romExtension = "gb",
        assetDirectory = "gb",
        idPrefix = "gb"
    )
}
