package com.zenmelix.app.data

import android.content.Context

/**
 * Spoiler protection on the episode list: with [hideUnrevealedEpisodes] on, an episode's title,
 * overview and still stay hidden until it is revealed one by one. Kept with the app settings under
 * "plavio_privacy" keys, which backups leave out.
 */
class BrowsingPrivacy(context: Context) {

    private val prefs = (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val hideUnrevealedEpisodes: Boolean get() = prefs.getBoolean(KEY_HIDE_UNREVEALED, false)

    fun setHideUnrevealedEpisodes(hidden: Boolean) {
        prefs.edit().putBoolean(KEY_HIDE_UNREVEALED, hidden).apply()
    }

    /** The episode ids of one show that were revealed. */
    fun revealedEpisodeIds(showKey: String): Set<String> =
        prefs.getStringSet(KEY_REVEALED_PREFIX + showKey, null)?.toSet() ?: emptySet()

    /** Marks one episode revealed or hidden again, and returns the show's revealed ids after it. */
    fun setEpisodeRevealed(showKey: String, episodeId: String, revealed: Boolean): Set<String> {
        val current = revealedEpisodeIds(showKey)
        val next = if (revealed) current + episodeId else current - episodeId
        prefs.edit().apply {
            if (next.isEmpty()) remove(KEY_REVEALED_PREFIX + showKey) else putStringSet(KEY_REVEALED_PREFIX + showKey, HashSet(next))
        }.apply()
        return next
    }

    companion object {
        // The app settings file; the "plavio_privacy" prefix keeps these keys out of backups.
        private const val PREFS = "pulse_settings"
        private const val KEY_HIDE_UNREVEALED = "plavio_privacy_hide_unrevealed"
        private const val KEY_REVEALED_PREFIX = "plavio_privacy_revealed:"

        /** An episode's details are hidden while hiding is on and it was not revealed. */
        fun shouldHideEpisodeDetails(hideEpisodeDetails: Boolean, isRevealed: Boolean): Boolean =
            hideEpisodeDetails && !isRevealed
    }
}
