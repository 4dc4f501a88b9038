/*
 * Keeps display settings per EmuSystem in a SharedPreferences file named after the system. load
 * clamps each stored number into range, and save writes the fields back unchanged.
 */
package com.example.dendysegaemu

import android.content.Context

data class GraphicsSettings(
    val filter: Int = 8,
    val aspect: Int = 0,
    val integerScale: Boolean = false,
    val brightness: Int = 100,
    val contrast: Int = 100,
    val saturation: Int = 100
) {
    companion object {
        /**
         * filter values are indices into this array, and the default filter 8 is its last entry.
         */
        val filters = arrayOf(
            "Чёткие пиксели", "Билинейное сглаживание", "Scale2x",
            "Повышенная резкость", "Строки развёртки", "CRT — телевизор",
            "LCD — пиксельная сетка", "Чёрно-белый", "Чёткое сглаживание"
        )
        val aspects = arrayOf("На весь экран", "Классический 4:3", "Оригинальные пропорции (10:9)")

        /**
         * Missing keys fall back to the constructor defaults. Out-of-range numbers are clamped, so
         * a stored filter of 12 becomes 8 and an aspect of -1 becomes 0.
         */
        fun load(context: Context, system: EmuSystem): GraphicsSettings {
            val prefs = context.getSharedPreferences("graphics_${system.name}", Context.MODE_PRIVATE)
            return GraphicsSettings(
                filter = prefs.getInt("filter", 8).coerceIn(filters.indices),
                aspect = prefs.getInt("aspect", 0).coerceIn(aspects.indices),
                integerScale = prefs.getBoolean("integer", false),
                brightness = prefs.getInt("brightness", 100).coerceIn(50, 150),
                contrast = prefs.getInt("contrast", 100).coerceIn(50, 150),
                saturation = prefs.getInt("saturation", 100).coerceIn(0, 200)
            )
        }
    }

    /**
     * Must use the same file name and keys as load. apply writes asynchronously.
     */
    fun save(context: Context, system: EmuSystem) {
        context.getSharedPreferences("graphics_${system.name}", Context.MODE_PRIVATE)
            .edit()
            .putInt("filter", filter)
            .putInt("aspect", aspect)
            .putBoolean("integer", integerScale)
            .putInt("brightness", brightness)
            .putInt("contrast", contrast)
            .putInt("saturation", saturation)
            .apply()
    }
}
