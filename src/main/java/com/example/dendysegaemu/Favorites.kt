/*
 * Stores favorite flags in private shared preferences keyed by game ID. An ID that was never
 * stored reads as false, and toggle flips the stored value and returns the new one.
 */
package com.example.dendysegaemu

import android.content.Context

object Favorites {
    private const val PREFS = "favorites"

    fun isFavorite(context: Context, gameId: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(gameId, false)

    fun toggle(context: Context, gameId: String): Boolean {
        val next = !isFavorite(context, gameId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(gameId, next)
            .apply()
        return next
    }
}
