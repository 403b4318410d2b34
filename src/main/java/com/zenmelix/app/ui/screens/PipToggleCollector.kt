/*
 * Forwards each MainActivity.pipToggleRequest emission to PlayPauseCollector, which flips the held
 * player's playWhenReady.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.MainActivity

internal class PipToggleCollector(
    private val player: MutableState<ExoPlayer>
) {
    suspend fun run() {
        MainActivity.pipToggleRequest.collect(PlayPauseCollector(player))
    }
}
