/*
 * Renders the "Auto" entry of an audio track list, which is marked selected only while no option
 * in audioOpts is selected. Its tap calls applyAudioSelection with null instead of a track. It
 * shares the player, pick flag, indicator and tick state with the per-track rows. The row carries
 * firstRowFocus so that other code can move focus onto it.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.screens.player.TrackRow

/** "Auto" audio row: selected when no track is picked; tapping clears the user's pick. */
internal class AutoAudioItem(
    private val audioOpts: List<TrackOption>,
    private val firstRowFocus: FocusRequester,
    private val userPickedAudio: MutableState<Boolean>,
    private val player: MutableState<ExoPlayer>,
    private val trackTick: MutableIntState,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // With an empty audioOpts, none returns true, so Auto shows as selected.
        val autoSelected = audioOpts.none { it.selected }
        // The click lambda is remembered without keys, so it is built once and reused across
        // recompositions.
        TrackRow(
            "Auto",
            autoSelected,
            remember { { applyAudioSelection(userPickedAudio, player, trackTick, indicator, indicatorTick, null) } },
            modifier = Modifier.focusRequester(firstRowFocus),
        )
    }
}
