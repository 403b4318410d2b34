package com.zenmelix.app.ui.components

import androidx.compose.runtime.mutableStateMapOf
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Library titles set to run when the app starts ("Run on app launch" in the add-to-list sheet):
 * watchlist key → trigger (e.g. "last-played"). Stored with the settings under [PREFIX] keys;
 * the sheet's tracking state loads them, and reads recompose when they change.
 */
internal object LibraryAutoTriggers {
    const val PREFIX = "library_auto_trigger:"

    private val triggers = mutableStateMapOf<String, String>()

    fun of(key: String): String? = triggers[key]

    suspend fun load(settings: SettingsStore) {
        val stored = withContext(Dispatchers.IO) {
            settings.exportAllPrefs().mapNotNull { (k, v) ->
                if (k.startsWith(PREFIX) && v is String) k.removePrefix(PREFIX) to v else null
            }.toMap()
        }
        triggers.keys.retainAll(stored.keys)
        triggers.putAll(stored)
    }

    /** A null trigger takes the title off the list. */
    suspend fun set(settings: SettingsStore, key: String, trigger: String?) {
        withContext(Dispatchers.IO) { settings.importAllPrefs(mapOf(PREFIX + key to trigger)) }
        if (trigger == null) triggers.remove(key) else triggers[key] = trigger
    }
}

/** What this library title runs on app launch, or null. */
internal val WatchlistItem.autoTrigger: String? get() = LibraryAutoTriggers.of(key)

/** Sets (or, with null, clears) what the library title [item] runs on app launch. */
internal suspend fun StreamRepository.setAutoTrigger(item: WatchlistItem, trigger: String?) =
    LibraryAutoTriggers.set(settings, item.key, trigger)
