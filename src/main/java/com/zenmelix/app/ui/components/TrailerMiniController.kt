package com.zenmelix.app.ui.components

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.data.PlaybackRequest

/**
 * Holds the trailer ExoPlayer and its current presentation state.
 */
class TrailerMiniController {
    var player: ExoPlayer? = null
        private set
    var request by mutableStateOf<PlaybackRequest?>(null)
        private set
    var playerState by mutableStateOf(TrailerPlayerState.Hidden)
        private set

    val isActive get() = request != null

    fun play(context: Context, req: PlaybackRequest) {
        // Releases any previous player first, so at most one ExoPlayer is held at a time.
        stop()
        request = req
        // The application context keeps the player from holding on to an Activity.
        player = ExoPlayer.Builder(context.applicationContext).build().apply {
            setMediaItem(MediaItem.fromUri(req.streamUrl))
            playWhenReady = true
            prepare()
        }
        playerState = TrailerPlayerState.Full
    }

    /** Return from mini mode to the full player. */
    fun expand() { if (request != null) playerState = TrailerPlayerState.Full }

    /** Shrink to the mini player, leaving playback running. */
    fun minimize() { if (request != null) playerState = TrailerPlayerState.Mini }

    /**
     * Clearing request makes expand and minimize no-ops until the next play.
     */
    fun stop() {
        player?.release()
        player = null
        request = null
        playerState = TrailerPlayerState.Hidden
    }

    /** Pauses playback without releasing the player. */
    fun pauseForBackground() { player?.pause() }
}
