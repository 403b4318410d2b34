/*
 * Wraps a click on a subtitle listed in the panel as a callable object. Invoking it stores the
 * subtitle's url in panelPickedUrl. It then calls activatePanelSubtitle with that subtitle, the
 * available text options and every state holder it was built with, including the added-subtitle
 * list, the pending default url and the search-open flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption

private class PlayerPanelSubtitleClick(
    private val sub: Subtitle,
    private val panelPickedUrl: MutableState<String?>,
    private val textOpts: List<TrackOption>,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val settings: SettingsStore,
    private val player: MutableState<ExoPlayer>,
    private val trackTick: MutableIntState,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val addedSubs: MutableState<List<Subtitle>>,
    private val pendingDefaultSubUrl: MutableState<String?>,
    private val subSearchOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The url is recorded first, so the row selection points at this subtitle before
        // activatePanelSubtitle runs. Unlike the built-in click, the stored value here is the
        // subtitle's own url.
        panelPickedUrl.value = sub.url
        activatePanelSubtitle(
            textOpts = textOpts,
            currentRequest = currentRequest,
            settings = settings,
            player = player,
            trackTick = trackTick,
            indicator = indicator,
            indicatorTick = indicatorTick,
            addedSubs = addedSubs,
            pendingDefaultSubUrl = pendingDefaultSubUrl,
            subSearchOpen = subSearchOpen,
            sub = sub,
        )
    }
}
