/*
 * Builds the audio-track sheet as a lazy list with a heading item, then a header item, then one
 * row per entry in audioOpts. The header and every row get the same player, selection flag, tick
 * counters and indicator state holders, so they all read and write shared state. Only the header
 * receives firstRowFocus.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption

@Composable
fun ColumnScope.PlayerAudioSheetContent(
    audioOpts: List<TrackOption>,
    firstRowFocus: FocusRequester,
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    // The padding is 16dp on each side and 32dp below the last row, with none on top.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
        start = 16.dp,
        end = 16.dp,
        bottom = 32.dp,
    ),
    ) {
        item { PlayerAudioHeading() }
        item {
            PlayerAudioOptionsHeader(
                audioOpts = audioOpts,
                firstRowFocus = firstRowFocus,
                userPickedAudio = userPickedAudio,
                player = player,
                trackTick = trackTick,
                indicator = indicator,
                indicatorTick = indicatorTick,
            )
        }
        // Rows follow the order of audioOpts. An empty list leaves only the heading and the
        // header.
        items(audioOpts) { opt ->
            PlayerAudioItemContent(
                opt = opt,
                userPickedAudio = userPickedAudio,
                player = player,
                trackTick = trackTick,
                indicator = indicator,
                indicatorTick = indicatorTick,
            )
        }
    }
}
