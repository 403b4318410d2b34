/*
 * Creates a player listener that copies the playing and buffering status into Compose state, and
 * at the end of playback rewinds the player to the start and leaves it paused.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun trailerPlayerListener(
    isPlaying: MutableState<Boolean>,
    player: ExoPlayer,
    isBuffering: MutableState<Boolean>,
): Player.Listener = object : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // True only in STATE_BUFFERING, so any other state, including ended, clears it.
        isBuffering.value = state == Player.STATE_BUFFERING
        // Rewind and pause once the trailer finishes.
        if (state == Player.STATE_ENDED) {
            player.seekTo(0L)
            player.playWhenReady = false
        }
    }
}
