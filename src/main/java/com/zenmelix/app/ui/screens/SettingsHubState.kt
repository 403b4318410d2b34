package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

// The plain rules behind the settings hub (SettingsScreen.kt): its search and the state of its
// chooser and folded cards.

/**
 * The entries a settings query matches: every word of the query (split on blanks, case ignored)
 * must occur in the entry's section, title or search text. A blank query matches every entry.
 */
internal fun filterSettingsEntries(entries: List<SettingsEntry>, query: String): List<SettingsEntry> {
    val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return entries
    return entries.filter { entry ->
        val haystack = "${entry.section} ${entry.title} ${entry.searchText}".lowercase()
        words.all { it in haystack }
    }
}

/** Opens or closes the Addons & Integrations chooser. */
internal fun setAddonsChooserOpen(addonsChooserOpen: MutableState<Boolean>, open: Boolean) {
    addonsChooserOpen.value = open
}

/** Whether the Playback & Subs card is unfolded. */
internal fun isPlaybackExpanded(playbackExpanded: MutableState<Boolean>): Boolean = playbackExpanded.value

/** Folds or unfolds the Playback & Subs card. */
internal fun setPlaybackExpanded(playbackExpanded: MutableState<Boolean>, expanded: Boolean) {
    playbackExpanded.value = expanded
}
