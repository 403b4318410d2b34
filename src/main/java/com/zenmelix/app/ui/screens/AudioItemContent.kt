/*
 * Renders one row of an audio track list inside a lazy list, taking the label and selected flag
 * from the TrackOption at an index. A tap passes that option, together with the shared player,
 * pick flag, indicator and tick counters, to applyAudioSelection.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.screens.player.TrackRow

/** Audio track row for the item at the given index; tap applies the selection. */
internal class AudioItemContent(
    private val items: List<TrackOption>,
    private val userPickedAudio: MutableState<Boolean>,
    private val player: MutableState<ExoPlayer>,
    private val trackTick: MutableIntState,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass a valid
        // position.
        val t = items[index]
        // The click lambda is remembered with the option as key, so it is rebuilt only when this
        // row's TrackOption changes.
        TrackRow(
            label = t.label,
            selected = t.selected,
            onClick = remember(t) {
                { applyAudioSelection(userPickedAudio, player, trackTick, indicator, indicatorTick, t) }
            },
        )
    }
}
