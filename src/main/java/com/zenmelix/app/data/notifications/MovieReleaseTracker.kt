package com.zenmelix.app.data.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks, per saved movie, the release date last seen, whether that release date
 * was still in the future when it was first recorded, and whether a notification
 * was already posted.
 *
 * Backed by SharedPreferences, like [EpisodeTracker].
 */
class MovieReleaseTracker(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last recorded release date, or null if none was recorded. */
    fun baseline(metaId: String): String? = prefs.getString("date_$metaId", null)

    /** Whether this movie's release date was still in the future when the baseline was recorded. */
    fun wasFutureAtBaseline(metaId: String): Boolean = prefs.getBoolean("future_$metaId", false)

    /** Records the baseline date + whether it was still in the future at that time. */
    fun recordBaseline(metaId: String, releaseDate: String, futureAtBaseline: Boolean) {
        // The date and flag go in one edit, so they are always written together.
        prefs.edit()
            .putString("date_$metaId", releaseDate)
            .putBoolean("future_$metaId", futureAtBaseline)
            .apply()
    }

    /** Whether this movie's release notification was already posted. */
    fun wasNotified(metaId: String): Boolean = prefs.getBoolean("notified_$metaId", false)

    /**
     * This is never reset here. Only prune clears it, so a movie is notified at most once while it
     * stays in keepMetaIds.
     */
    fun markNotified(metaId: String) {
        prefs.edit().putBoolean("notified_$metaId", true).apply()
    }

    /** Drops tracked state for movies not in [keepMetaIds]. */
    fun prune(keepMetaIds: Set<String>) {
        // All three prefixes are matched, so a movie missing from keepMetaIds loses its date,
        // future flag and notified flag together.
        val stale = prefs.all.keys
            .filter { it.startsWith("date_") || it.startsWith("notified_") || it.startsWith("future_") }
            .filter { key -> key.substringAfter('_') !in keepMetaIds }
        if (stale.isEmpty()) return
        prefs.edit().apply { stale.forEach(this::remove) }.apply()
    }

    private companion object {
        const val PREFS = "movie_release_tracker"
    }
}
