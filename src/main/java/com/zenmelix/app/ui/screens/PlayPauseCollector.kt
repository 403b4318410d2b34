package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector

// Reads the player from its state on every emission, so the player current at that moment is toggled.
internal class PlayPauseCollector(
    private val player: MutableState<ExoPlayer>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Each emission flips the current state, so two quick emissions cancel each other.
        player.value.playWhenReady = !player.value.playWhenReady
    }
}
