/*
 * Holds one game's catalog data as an immutable value; the three asset paths default to null when
 * not given.
 */
package com.example.dendysegaemu

data class GameCatalogEntry(
    val id: String,
    val title: String,
    val category: String,
    val ageRating: String,
    val system: EmuSystem,
    val iconRes: Int,
    val screenshotRes: List<Int>,
    val description: String,
    val romAssetPath: String? = null,
    val coverAssetPath: String? = null,
    val coverFilePath: String? = null
)
