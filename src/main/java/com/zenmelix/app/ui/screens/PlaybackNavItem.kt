/*
 * Renders a collapsible settings card for playback entries. The expanded flag lives in
 * caller-owned MutableState, which is read and written through isPlaybackExpanded and
 * setPlaybackExpanded.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlaybackNavItem(
    private val playbackExpanded: MutableState<Boolean>,
    private val playbackEntries: List<SettingsEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // onToggle is remembered and keyed on the state object, so the lambda is rebuilt only if a
        // different MutableState is passed. It reads the flag when clicked, so each tap writes the
        // opposite of the current value.
        FoldedSettingsCard(
            icon = Icons.Filled.PlayArrow,
            title = "Playback & Subs",
            summary = "Playback · Streams · Subtitles",
            expanded = isPlaybackExpanded(playbackExpanded),
            onToggle = remember(playbackExpanded) { { setPlaybackExpanded(playbackExpanded, !isPlaybackExpanded(playbackExpanded)) } },
            entries = playbackEntries,
        )
    }
}
