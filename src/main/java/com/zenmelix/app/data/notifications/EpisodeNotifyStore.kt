package com.zenmelix.app.data.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-title "notify me about new episodes" opt-ins, stored in SharedPreferences.
 *
 * Keys: `choice_<metaId>` (boolean) — explicit user decision (present = user has chosen).
 *       `name_<metaId>`   (string)  — show name cached for notification rendering.
 */
class EpisodeNotifyStore(context: Context) {
    /**
     * The application context keeps the store from holding an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True/false when the user has explicitly toggled, null when they haven't made a choice. */
    fun explicitChoice(metaId: String): Boolean? =
        if (prefs.contains(choiceKey(metaId))) prefs.getBoolean(choiceKey(metaId), false) else null

    /** Persists the user's choice + caches the show name for later notification display. */
    fun setChoice(metaId: String, on: Boolean, name: String?) {
        prefs.edit().apply {
            // Turning off keeps choice = false, so explicitChoice returns false rather than null.
            putBoolean(choiceKey(metaId), on)
            // Turning on with a blank name keeps any name cached earlier.
            if (on && !name.isNullOrBlank()) putString(nameKey(metaId), name)
            // The cached name lives only while the title is subscribed.
            if (!on) remove(nameKey(metaId))
        }.apply()
    }

    /** Snapshot of `metaId → cached show name` for every subscribed title. */
    fun subscribed(): Map<String, String?> = buildMap {
        // Scans all keys. A subscribed title with no cached name maps to null.
        for ((key, value) in prefs.all) {
            if (!key.startsWith(CHOICE_PREFIX)) continue
            // Only stored true counts; false skips the title.
            if (value != true) continue
            val metaId = key.removePrefix(CHOICE_PREFIX)
            put(metaId, prefs.getString(nameKey(metaId), null))
        }
    }

    companion object {
        private const val PREFS = "pulse_episode_notify"
        private const val CHOICE_PREFIX = "choice_"
        private const val NAME_PREFIX = "name_"
        private fun choiceKey(metaId: String) = "$CHOICE_PREFIX$metaId"
        private fun nameKey(metaId: String) = "$NAME_PREFIX$metaId"
    }
}
