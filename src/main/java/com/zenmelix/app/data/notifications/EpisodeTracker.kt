package com.zenmelix.app.data.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers, per (addonId, metaId) series, the last known (season, episode).
 *
 * Stored in SharedPreferences as "season:episode:timestamp" under keys prefixed with [PREFIX].
 */
class EpisodeTracker(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last known (season, episode) for this series, or null if none is stored or it can't be parsed. */
    fun lastKnown(addonId: String, metaId: String): Pair<Int, Int>? {
        // Only the first two fields are read; the timestamp is ignored. A missing or non-numeric
        // part yields null, the same as no entry.
        val raw = prefs.getString(key(addonId, metaId), null) ?: return null
        val parts = raw.split(":")
        val season = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val episode = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return season to episode
    }

    /** Records [season]x[episode] as the last known episode for this series. */
    fun update(addonId: String, metaId: String, season: Int, episode: Int) {
        prefs.edit()
            .putString(key(addonId, metaId), "$season:$episode:${System.currentTimeMillis()}")
            .apply()
    }

    /** Drops tracked state for every series whose key is not in [keepKeys]. */
    fun prune(keepKeys: Set<String>) {
        // Only keys with PREFIX are considered, so other entries in this file survive. An empty
        // keepKeys drops every tracked series.
        val current = prefs.all.keys.filter { it.startsWith(PREFIX) }
        val stale = current.filterNot(keepKeys::contains)
        if (stale.isEmpty()) return
        prefs.edit().apply { stale.forEach(this::remove) }.apply()
    }

    companion object {
        private const val PREFS = "pulse_episode_tracker"
        private const val PREFIX = "ep_"
        /**
         * prune compares whole keys, so keepKeys must be built with this function. For example,
         * key("a", "tt1") gives "ep_a|tt1".
         */
        fun key(addonId: String, metaId: String) = "$PREFIX${addonId}|$metaId"
    }
}
