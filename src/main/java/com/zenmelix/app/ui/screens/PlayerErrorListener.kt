package com.zenmelix.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.zenmelix.app.MainActivity
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.LivePlaybackPolicy
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SourceDiagnostics
import java.util.concurrent.atomic.AtomicBoolean

/** Player listener for the player screen: error healing, source failover and PiP updates. */
class PlayerErrorListener(
    private val disposed: AtomicBoolean,
    private val initialRequest: PlaybackRequest,
    private val isTv: Boolean,
    private val feedbackTracker: FeedbackSupport.Tracker,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val healOnFormatError: MutableState<((PlaybackException) -> Unit)?>,
    private val armNextEpisodeAtTail: MutableState<(() -> Boolean)?>,
    private val autoFailoverCount: MutableState<Int>,
    private val failoverToNextSource: MutableState<((Int) -> Unit)?>,
    private val playerError: MutableState<String?>,
    private val activity: Activity?,
) : Player.Listener {
    /**
     * Errors that arrive after the screen is disposed are ignored, so no state is written
     * afterwards.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (disposed.get()) return
        // Self-heal: an "Unrecognized input format" anywhere in the cause chain often means
        // the container was misreported. Try the heal callback ONCE before giving up.
        val formatErr = generateSequence<Throwable>(error) { it.cause }
            .any { it.javaClass.simpleName == "UnrecognizedInputFormatException" }
        // The flag is set before the callback runs, so the heal is tried at most once. If no heal
        // callback is set, the error is still consumed and nothing else happens.
        if (formatErr && !mimeHealAttempted.value) {
            mimeHealAttempted.value = true
            healOnFormatError.value?.invoke(error)
            return
        }
        // Series/movie auto-advance: a playback error near the tail moves on to the next
        // episode rather than tearing down. Mid-stream errors fall through to the normal path.
        if (armNextEpisodeAtTail.value?.invoke() == true) {
            autoFailoverCount.value = 0
            return
        }
        // Auto-failover: a bad HTTP status, missing file or malformed container moves to the
        // next source instead of surfacing a message, capped at 3 hops. LivePlaybackPolicy
        // can also ask for a retry. Anything else falls through.
        val recoverableError = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
        val shouldRetry = LivePlaybackPolicy.shouldRetry(
            initialRequest.isLive,
            isTv,
            error.errorCode,
            autoFailoverCount.value,
        )
        // && binds tighter than ||, so the cap of 3 applies only to recoverableError. If
        // shouldRetry is true, it fails over even past 3. Example: a count of 3 with a bad HTTP
        // status falls through unless the policy asks for a retry.
        if (recoverableError && autoFailoverCount.value < 3 || shouldRetry) {
            feedbackTracker.onAttemptError(
                FeedbackSupport.firstPlaybackError(errorCodeName(error.errorCode), error.message),
            )
            // Incremented before the callback, so the callback gets the 1-based hop number (1, 2,
            // 3).
            autoFailoverCount.value += 1
            if (initialRequest.isLive && !isTv) {
                SourceDiagnostics.record("Live playback", "fallback_attempt", 0)
            }
            failoverToNextSource.value?.invoke(autoFailoverCount.value)
            return
        }
        if (initialRequest.isLive && !isTv && LivePlaybackPolicy.isRecoverableSourceError(error.errorCode)) {
            SourceDiagnostics.record("Live playback", "fallback_exhausted", 0)
        }
        feedbackTracker.onAttemptError(
            FeedbackSupport.firstPlaybackError(errorCodeName(error.errorCode), error.message),
        )
        // Reset so that a later, user-started attempt gets a fresh set of hops.
        autoFailoverCount.value = 0
        // A null or blank message falls back to a text with the numeric error code.
        playerError.value = error.message?.takeIf { it.isNotBlank() }
            ?: "Playback failed (code ${error.errorCode})"
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Keep the system PiP window's play/pause ACTION ICON in sync.
        (activity as? MainActivity)?.updatePipActions(isPlaying)
        // Playing again = the source is good: reset the failover counter so a
        // LATER mid-program error gets a fresh 3 hops.
        if (isPlaying) autoFailoverCount.value = 0
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Track the stream's native aspect so Picture-in-Picture opens with the correct ratio.
        if (videoSize.width > 0 && videoSize.height > 0) {
            MainActivity.pipVideoW = videoSize.width
            MainActivity.pipVideoH = videoSize.height
        }
    }
}
