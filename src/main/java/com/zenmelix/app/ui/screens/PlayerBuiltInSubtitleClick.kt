/*
 * Wraps a click on a built-in subtitle track as a callable object. Invoking it first writes the
 * literal "built-in" into panelPickedUrl, then passes the chosen option and the shared request,
 * settings, player and indicator state to applySubtitleSelection.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption

private class PlayerBuiltInSubtitleClick(
    private val opt: TrackOption,
    private val panelPickedUrl: MutableState<String?>,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val settings: SettingsStore,
    private val player: MutableState<ExoPlayer>,
    private val trackTick: MutableIntState,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // This is written before the selection is applied, so the picked value no longer matches
        // any earlier url or null.
        panelPickedUrl.value = "built-in"
        applySubtitleSelection(
            currentRequest = currentRequest,
            settings = settings,
            player = player,
            trackTick = trackTick,
            indicator = indicator,
            indicatorTick = indicatorTick,
            chosen = opt,
        )
    }
}
