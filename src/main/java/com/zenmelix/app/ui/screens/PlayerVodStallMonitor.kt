/*
 * Polls a VOD player every 500 ms and measures how long it has been since currentPosition last
 * changed. While playWhenReady is on and the player is buffering or idle, that gap becomes stallMs
 * for shouldFailoverStalledVod. When that check says the player has stalled near the episode end,
 * the code first tries armNextEpisodeIfEnded. Otherwise it calls the failoverToNextSource
 * callback, at most three times as counted by autoFailoverCount, and after that it sets
 * playerError.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.SkipSegment
import com.zenmelix.app.data.SourceDiagnostics
import com.zenmelix.app.data.StreamProber
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.shouldFailoverStalledVod

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.delay

/** Watches VOD streams for stalls; fails over to the next source up to 3 times, then shows an error. */
internal suspend fun monitorVodStall(
    replaceGen: AtomicInteger,
    disposed: AtomicBoolean,
    latestPlayer: State<ExoPlayer>,
    latestRequest: State<PlaybackRequest>,
    feedbackTracker: FeedbackSupport.Tracker,
    currentRequest: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    skipSegments: MutableState<List<SkipSegment>>,
    settings: SettingsStore,
    endedHandledFor: MutableState<String?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    autoplayNext: MutableState<Video?>,
    sleepAtEpisodeEnd: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    autoplayArmedFor: MutableState<String?>,
    autoFailoverCount: MutableState<Int>,
    failoverToNextSource: MutableState<((Int) -> Unit)?>,
    playerError: MutableState<String?>
) {
    // Live requests are left to monitorLiveStall.
    if (currentRequest.value.isLive) return
    val p = playerState.value
    // The clock starts on entry, so a player that never produces a first position still builds up
    // stall time from the start.
    var lastPlaying = System.nanoTime() / 1_000_000L
    // The value -1 ensures that the first poll always records a position.
    var lastPos = -1L
    // A bump of replaceGen by any source replacement ends this loop at the next poll.
    val repl = replaceGen.get()
    var wasPlaying = p.isPlaying
    while (!disposed.get() && p === latestPlayer.value &&
        currentRequest.value == latestRequest.value
    ) {
        if (replaceGen.get() != repl) break  // source replaced: this loop is stale
        // `wasPlaying` stays true once playback has been seen.
        wasPlaying = wasPlaying || p.isPlaying
        val now = System.nanoTime() / 1_000_000L
        // The stall clock restarts whenever the content position advances.
        val pos = runCatching { p.currentPosition }.getOrDefault(0L)
        // Any position change counts, so a backward seek also restarts the stall clock.
        if (lastPos < 0L || pos != lastPos) {
            lastPos = pos
            lastPlaying = now
        }
        // STATE_IDLE counts as stalled too, so a player that has dropped to idle while meant to
        // play is not ignored.
        val stallBuffering = p.playbackState == Player.STATE_BUFFERING ||
            p.playbackState == Player.STATE_IDLE
        val sinceProgressMs = now - lastPlaying
        // This flag is true when the position has moved within the last 3,000 ms.
        val progressedRecently = sinceProgressMs < 3000L
        // stallMs is 0 whenever the user has paused or the player is ready, so only a
        // wanted-but-blocked playback is timed.
        val stallMs = if (p.playWhenReady && stallBuffering) sinceProgressMs else 0L
        // The startup timeout is 15 s for a host that StreamProber has marked dead and 45 s
        // otherwise.
        if (shouldFailoverStalledVod(
                isLive = false,
                playWhenReady = p.playWhenReady,
                hasEverPlayed = wasPlaying,
                isBuffering = stallBuffering,
                positionProgressed = progressedRecently,
                elapsedMs = stallMs,
                startupTimeoutMs = if (StreamProber.hostMarkedDead(currentRequest.value.streamUrl)) 15_000L else 45_000L
            )
        ) {
            // At the episode tail, arm the next episode instead of rotating sources.
            val atTail = isAtEpisodeTail(currentRequest, playerState, skipSegments)
            // If the next episode is armed successfully, the loop stops and no failover happens.
            if (atTail && armNextEpisodeIfEnded(
                    settings, currentRequest, endedHandledFor, nextEpisodeSuggestion,
                    autoplayNext, sleepAtEpisodeEnd, latestPlayer, indicator, indicatorTick,
                    autoplayArmedFor
                )
            ) {
                break
            }
            // Fail over automatically instead of leaving the player stuck.
            if (autoFailoverCount.value < 3) {
                // Counter values 0 to 2 pass, and the callback receives the new count: 1, 2 or 3.
                // If the callback is null, nothing switches, but the count still rises and the
                // loop still breaks.
                autoFailoverCount.value++
                SourceDiagnostics.record("VOD playback", "stall_timeout", stallMs)
                feedbackTracker.markStallFailover()
                failoverToNextSource.value?.invoke(autoFailoverCount.value)
            } else {
                SourceDiagnostics.record("VOD playback", "fallback_exhausted", stallMs)
                // A network-timeout error is reported to the feedback tracker, with null and an
                // empty set as its other fields.
                feedbackTracker.onAttemptError(
                    FeedbackSupport.RawError(
                        FeedbackSupport.ErrorFamily.NETWORK_TIMEOUT, null, emptySet()
                    )
                )
                // Out of automatic failovers: surface the dead-end to the user.
                playerError.value = "Stream stalled. Try Retry or choose another source."
            }
            // The loop ends after either branch and after a failed arming attempt.
            break
        }
        // This delay sets the poll rate, so stallMs moves in steps of about 500 ms.
        delay(500)
    }
}
