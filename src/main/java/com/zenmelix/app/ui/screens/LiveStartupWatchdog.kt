/*
 * Watches the startup of live playback on non-TV devices and switches to the next source if it
 * stalls. It snapshots the player, the failover count and the replacement generation, then polls
 * every 500 ms. It stops as soon as the player plays, or once any of those snapshots or the
 * request goes stale. Stalled time is measured with a monotonic clock and judged by
 * shouldFailoverStalledLiveStartup. That decision either triggers a failover or, once the count
 * reaches 8, sets an error.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SourceDiagnostics
import com.zenmelix.app.ui.screens.player.liveStartupWaitingSince
import com.zenmelix.app.ui.screens.player.shouldFailoverStalledLiveStartup
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Startup watchdog for live playback on non-TV devices.
 *
 * Polls the player until it starts playing; if startup stalls, fails over to the
 * next source, or reports an error once the failover limit is reached.
 */
internal suspend fun liveStartupWatchdog(isTv: Boolean, replaceGen: AtomicInteger, disposed: AtomicBoolean, latestPlayer: State<ExoPlayer?>, latestRequest: State<PlaybackRequest>, currentRequest: MutableState<PlaybackRequest>, playerState: MutableState<ExoPlayer>, autoFailoverCount: MutableState<Int>, failoverToNextSource: MutableState<((Int) -> Unit)?>, playerError: MutableState<String?>) {
    if (!currentRequest.value.isLive || isTv) return
    val player = playerState.value
    // The count and generation snapshots let a failover or player replacement started elsewhere
    // end this loop, so only one watchdog acts on a given attempt.
    val modeSnapshot = autoFailoverCount.value
    val gen = replaceGen.get()
    var firstRenderedFrame = player.isPlaying
    var nonReadySinceMs: Long? = null

    while (!disposed.get() && player === latestPlayer.value && currentRequest.value == latestRequest.value) {
        if (autoFailoverCount.value != modeSnapshot) return
        if (replaceGen.get() != gen) return
        firstRenderedFrame = firstRenderedFrame || player.isPlaying
        if (firstRenderedFrame) return

        val state = player.playbackState
        val nonReady = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shrink the measured wait.
        val nowMs = System.nanoTime() / 1_000_000L
        nonReadySinceMs = liveStartupWaitingSince(previousMs = nonReadySinceMs, nowMs = nowMs, playWhenReady = player.playWhenReady, isBuffering = nonReady)
        // While no wait is being tracked (null), the elapsed time counts as 0.
        val buffered = if (nonReadySinceMs != null) nowMs - nonReadySinceMs else 0L

        if (shouldFailoverStalledLiveStartup(isLive = true, isTv = false, playWhenReady = player.playWhenReady, hasEverPlayed = firstRenderedFrame, isBuffering = nonReady, elapsedMs = buffered)) {
            // At most 8 automatic failovers.
            if (autoFailoverCount.value < 8) {
                // The count is raised before the callback runs, so the callback receives the new
                // value. For example, 7 becomes 8 and 8 is passed; on the next stall 8 is not
                // below 8, so the error branch runs.
                val next = autoFailoverCount.value + 1
                autoFailoverCount.value = next
                SourceDiagnostics.record("Live playback", "startup_timeout", buffered)
                failoverToNextSource.value?.invoke(autoFailoverCount.value)
            } else {
                SourceDiagnostics.record("Live playback", "fallback_exhausted", 0L)
                playerError.value = "Live source did not start"
            }
            // Both branches end this watchdog, so it acts at most once per attempt.
            return
        }

        delay(500)
    }
}
