package com.zenmelix.app.data

import android.content.Context
import android.os.SystemClock

/**
 * Local usage statistics: how often the app was launched and how long it was in the foreground.
 * Nothing leaves the device.
 */
object AppStats {
    private const val PREFS = "pulse_stats"
    private const val KEY_LAUNCHES = "launch_count"
    private const val KEY_FIRST_LAUNCH = "first_launch_at"
    private const val KEY_LAST_LAUNCH = "last_launch_at"
    private const val KEY_FOREGROUND_MS = "foreground_ms"

    /** Elapsed-realtime start of the current foreground session; 0 when none is open. */
    @Volatile
    private var sessionStart = 0L

    /** Counts one process start. */
    @Synchronized
    fun trackLaunch(context: Context) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        p.edit().apply {
            putInt(KEY_LAUNCHES, p.getInt(KEY_LAUNCHES, 0) + 1)
            if (!p.contains(KEY_FIRST_LAUNCH)) putLong(KEY_FIRST_LAUNCH, now)
            putLong(KEY_LAST_LAUNCH, now)
        }.apply()
    }

    /** The app became visible. A second call before [sessionEnded] keeps the first start. */
    fun sessionStarted() {
        if (sessionStart == 0L) sessionStart = SystemClock.elapsedRealtime()
    }

    /** The app left the foreground: the session's length is added to the total. */
    @Synchronized
    fun sessionEnded(context: Context) {
        val start = sessionStart
        if (start == 0L) return
        sessionStart = 0L
        val elapsed = (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L)
        val p = prefs(context)
        p.edit().putLong(KEY_FOREGROUND_MS, p.getLong(KEY_FOREGROUND_MS, 0L) + elapsed).apply()
    }

    fun launchCount(context: Context): Int = prefs(context).getInt(KEY_LAUNCHES, 0)

    fun foregroundMs(context: Context): Long = prefs(context).getLong(KEY_FOREGROUND_MS, 0L)

    private fun prefs(context: Context) =
        (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
