/*
 * Adapts the seek request flow to seekByWithFeedback, so each emitted Long becomes one call
 * carrying twelve shared state holders. The collector keeps no state of its own, so any change
 * lands in holders that the caller owns and the screen shares.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holders are stored as references, not values, so each emit passes their current contents.
 */
internal class PlayerSeekCollector(
    private val autoplayNext: MutableState<Video?>,
    private val nextEpisodeSuggestion: MutableState<Video?>,
    private val player: MutableState<ExoPlayer>,
    private val settings: SettingsStore,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val pendingSeekVerifyTargetMs: MutableLongState,
    private val pendingSeekVerifyVideoId: MutableState<String?>,
    private val pendingSeekVerifyStreamUrl: MutableState<String?>,
    private val sessionUnseekableHosts: MutableState<Set<String>>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val pendingSeekVerifyAtMs: MutableLongState,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The emitted value goes last. Emits run one at a time because the flow suspends on each
        // until this call returns.
        seekByWithFeedback(autoplayNext, nextEpisodeSuggestion, player, settings, currentRequest, pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId, pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, value)
    }
}
