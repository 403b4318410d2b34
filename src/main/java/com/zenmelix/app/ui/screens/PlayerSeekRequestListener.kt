/*
 * Starts consuming app-wide seek requests from MainActivity.playerSeekRequest for the player
 * screen, routing every request through a PlayerSeekCollector built from the screen's state
 * holders.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.MainActivity
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator

/**
 * Suspends for as long as collection runs. It returns only if the flow completes, and it stops
 * when the calling coroutine is cancelled.
 */
internal suspend fun listenForPlayerSeekRequests(
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    player: MutableState<ExoPlayer>,
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    sessionUnseekableHosts: MutableState<Set<String>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    pendingSeekVerifyAtMs: MutableLongState,
) {
    // One collector instance serves all emissions, so the same holders are shared across every
    // seek.
    MainActivity.playerSeekRequest.collect(PlayerSeekCollector(autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest, pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs))
}
