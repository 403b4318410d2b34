/*
 * Recovers from a playback error by probing the stream's content type with the same headers
 * playback uses, then acting on the main thread against shared Compose state: the current player,
 * the view, the error text and the failover counter. The probe result picks the branch. A detected
 * type rebuilds the player in place. No type hands off to the next source while the live retry
 * policy allows it. Otherwise the error is recorded and shown. Nothing changes if the screen was
 * disposed, or if the request or player moved on while the probe ran.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.LivePlaybackPolicy
import com.zenmelix.app.data.PlaybackHeaders
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.SourceDiagnostics
import com.zenmelix.app.ui.screens.player.probePlaybackContentType
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Probes the stream's content type after a playback error, then on the main thread either
// rebuilds the player with the probed type, fails over to the next source, or reports the error.
internal suspend fun probeAndRecoverPlayer(
    req: PlaybackRequest,
    isTv: Boolean,
    disposed: AtomicBoolean,
    latestRequest: State<PlaybackRequest?>,
    latestPlayer: State<ExoPlayer?>,
    old: ExoPlayer,
    error: PlaybackException,
    feedbackTracker: FeedbackSupport.Tracker,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    settings: SettingsStore,
    context: Context,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: Player.Listener,
    playerView: MutableState<PlayerView?>,
    player: MutableState<ExoPlayer>,
    playerError: MutableState<String?>,
    autoFailoverCount: MutableState<Int>,
    failoverToNextSource: MutableState<((Int) -> Unit)?>,
) {
    // The probe suspends in the caller's context before any switch to Main, so the request or
    // player can change while it runs.
    val probedContentType = probePlaybackContentType(
        url = req.streamUrl,
        headers = PlaybackHeaders.buildPlaybackHeaders(req.headers, isTv),
    )
    // All player and state changes below run on Main, and the staleness guard runs only after the
    // probe has returned.
    withContext(Dispatchers.Main) {
        // Bail if stale or already replaced by a different player.
        if (disposed.get() || latestRequest.value != req || latestPlayer.value !== old) return@withContext
        if (probedContentType != null) {
            // Replace the player with one built for the probed content type,
            // keeping position, speed and play state.
            val resumePos = old.currentPosition
            // Position, play state and speed are read from the old player here because it is
            // released further down.
            val getWhenReady = old.playWhenReady
            val speed = old.playbackParameters.speed
            val fresh = run {
                val exo = playerScreenBuildExo(
                    settings, context, isTv, req,
                    resolvedSubs.value, probedContentType,
                )
                // The replacement player gets the guarded error listener too.
                exo.addListener(
                    PlayerScreenFeatureSupport.guardedPlayerListener(
                        activePlayerListenerGeneration, disposed, errorListener,
                    )
                )
                exo
            }
            // Detach the view before the old player is released.
            playerView.value?.player = null
            // The old player is released only after the replacement is fully built, so a failed
            // build leaves the old player in place.
            old.release()
            player.value = fresh
            playerError.value = null
            // Speed and seek are applied before prepare, and playWhenReady is set last, so the new
            // player resumes only if the old one was playing; for example, paused at 42000 ms
            // stays paused at 42000 ms.
            fresh.setPlaybackSpeed(speed)
            fresh.seekTo(resumePos)
            fresh.prepare()
            fresh.playWhenReady = getWhenReady
        } else if (LivePlaybackPolicy.shouldRetry(
                isLive = req.isLive,
                isTv = isTv,
                errorCode = error.errorCode,
                attemptsSoFar = autoFailoverCount.value,
            )
        ) {
            // The counter rises before the callback so it receives the new attempt number (0
            // becomes 1). The same counter feeds attemptsSoFar, which bounds the retries.
            autoFailoverCount.value++
            SourceDiagnostics.record(
                provider = "Live playback",
                outcome = "fallback_attempt",
                durationMs = 0,
            )
            // The error is cleared so no message shows while the next source loads.
            playerError.value = null
            // With no callback set, only the counter and the diagnostics entry change.
            failoverToNextSource.value?.invoke(autoFailoverCount.value)
        } else {
            // Exhaustion is logged only for non-TV live streams whose error is recoverable, which
            // is the case where the retry policy stopped.
            if (req.isLive && !isTv && LivePlaybackPolicy.isRecoverableSourceError(error.errorCode)) {
                SourceDiagnostics.record(
                    provider = "Live playback",
                    outcome = "fallback_exhausted",
                    durationMs = 0,
                )
            }
            feedbackTracker.onAttemptError(PlayerScreenFeatureSupport.feedbackErrorFacts(error))
            // A null or blank message falls back to the numeric code, e.g. "Playback failed (code
            // 2001)".
            playerError.value = error.message?.takeIf { it.isNotBlank() }
                ?: "Playback failed (code ${error.errorCode})"
        }
    }
}
