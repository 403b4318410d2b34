/*
 * Suspends for the given number of milliseconds and then calls toggleControls with the shared
 * overlay state. If the calling coroutine is cancelled during the delay, the toggle never runs.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.Video
import kotlinx.coroutines.delay

/** Waits [window] milliseconds, then toggles the controls overlay. */
internal suspend fun autoHideControls(
    window: Long,
    locked: MutableState<Boolean>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
) {
    delay(window)
    toggleControls(locked, autoplayNext, nextEpisodeSuggestion, showControls, controlsTick)
}
