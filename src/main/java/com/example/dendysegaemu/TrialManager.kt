/*
 * Demo clock: 10 minutes of play in total. Time counts only between startSession and stopSession,
 * measured with elapsedRealtime, and the used total is kept in shared preferences so it survives
 * restarts. Full access lifts the limit.
 */
package com.example.dendysegaemu

import android.content.Context
import android.os.SystemClock

object TrialManager {
    private const val PREFS = "trial"
    private const val LIMIT_MS = 10 * 60_000L

    /** elapsedRealtime when the open session started, or null with no session open. */
    private var sessionStart: Long? = null

    fun canStartGame(context: Context): Boolean =
        EntitlementManager.hasFullAccess(context) || remainingMillis(context) > 0

    /** A second start while a session is open keeps the first start, so no time is lost. */
    fun startSession(context: Context) {
        if (sessionStart == null) sessionStart = SystemClock.elapsedRealtime()
    }

    /** Adds the open session's time to the stored total; does nothing with no session open. */
    fun stopSession(context: Context) {
        val start = sessionStart ?: return
        sessionStart = null
        val used = usedMillis(context) + (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L)
        prefs(context).edit().putLong("used_ms", used).apply()
    }

    /** Demo time left, counting the open session; never negative. */
    fun remainingMillis(context: Context): Long {
        val running = sessionStart?.let { (SystemClock.elapsedRealtime() - it).coerceAtLeast(0L) } ?: 0L
        return (LIMIT_MS - usedMillis(context) - running).coerceAtLeast(0L)
    }

    private fun usedMillis(context: Context) = prefs(context).getLong("used_ms", 0L)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
