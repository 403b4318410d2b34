/*
 * Renders the "None" row of the subtitle list, which carries firstRowFocus so focus can be moved
 * onto it. Clicking the row clears panelPickedUrl, then calls applySubtitleSelection with chosen =
 * null.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.screens.player.PlayerIndicator

@Composable
private fun PlayerSubtitleOffItem(
    subtitlesOff: Boolean,
    firstRowFocus: FocusRequester,
    settings: SettingsStore,
    panelPickedUrl: MutableState<String?>,
    currentRequest: MutableState<PlaybackRequest>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    // The row shows as selected only when subtitlesOff is true and panelPickedUrl is null. For
    // example, after the built-in click stores "built-in", this row stays unselected even if
    // subtitlesOff is still true.
    RailLanguageRow(
        name = "None",
        sub = null,
        selected = subtitlesOff && panelPickedUrl.value == null,
        modifier = Modifier.focusRequester(firstRowFocus),
        onClick = {
            panelPickedUrl.value = null
            applySubtitleSelection(
                currentRequest = currentRequest,
                settings = settings,
                player = player,
                trackTick = trackTick,
                indicator = indicator,
                indicatorTick = indicatorTick,
                chosen = null,
            )
        },
    )
}
