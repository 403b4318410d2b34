/*
 * Wraps another player listener so that its error, is-playing and video-size callbacks are
 * forwarded only while the screen is not disposed and this wrapper's generation matches the shared
 * active one. Setting the shared generation to another value mutes this wrapper even while it
 * stays attached.
 */
package com.zenmelix.app.ui.screens

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class GuardedPlayerListener(
    private val disposed: AtomicBoolean,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val generation: Int,
    private val errorListener: Player.Listener,
) : Player.Listener {
    /**
     * Evaluated on every callback, so a change to either shared value takes effect at the next
     * event.
     */
    private val isCurrent: Boolean
        get() = !disposed.get() && activePlayerListenerGeneration.get() == generation

    override fun onPlayerError(error: PlaybackException) {
        if (isCurrent) errorListener.onPlayerError(error)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isCurrent) errorListener.onIsPlayingChanged(isPlaying)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (isCurrent) errorListener.onVideoSizeChanged(videoSize)
    }
}
