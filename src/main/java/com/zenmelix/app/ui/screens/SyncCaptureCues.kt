package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.screens.player.PlayerIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * Parse the captured subtitle file and keep the five cues nearest the captured moment
 * (adjusted by the current subtitle offset), in time order. The results are published on
 * the main thread.
 */
internal suspend fun syncCaptureCues(
    raw: ResolvedSubtitle,
    capturePositionMs: MutableLongState,
    settings: SettingsStore,
    subOffsetOverrideMs: MutableLongState,
    captureLoading: MutableState<Boolean>,
    captureCues: MutableState<List<Pair<Long, String>>?>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    val cues = parseSubtitleCues(raw.file)
    // The offset is removed to find the cue time on screen: 12,000 ms capture with 500 ms offset
    // gives 11,500. Negative results clamp to 0.
    val shown = (capturePositionMs.longValue - effectiveSubOffsetMs(settings, subOffsetOverrideMs)).coerceAtLeast(0L)
    // Sorting by distance picks the five nearest, and the second sort restores time order for
    // display.
    val nearest = cues.sortedBy { abs(it.first - shown) }
        .take(5).sortedBy { it.first }
    // All three state writes happen on the main thread. Loading clears even when no cues were
    // found.
    withContext(Dispatchers.Main) {
        captureLoading.value = false
        captureCues.value = nearest
        if (nearest.isEmpty()) pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("No subtitle lines found to sync from"))
    }
}
