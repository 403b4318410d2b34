package com.zenmelix.app.ui.screens

import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.SkipSegment
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.scrobble.ScrobbleManager
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The periodic playback-progress tick: mirrors player state into the UI state,
 * drives the resume/seek handshake, arms autoplay-next at end, maintains the
 * active skip segment and scrobbles the watch position. Runs as one suspend
 * loop for the screen's lifetime.
 */
internal suspend fun CoroutineScope.playerProgressLoop(
    feedbackTracker: FeedbackSupport.Tracker,
    settings: SettingsStore,
    scrobbler: ScrobbleManager,
    isTv: Boolean,
    playerState: MutableState<ExoPlayer>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    isPlaying: MutableState<Boolean>,
    hasStartedPlayback: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    audioManager: AudioManager,
    maxVolume: Int,
    volumeBoost: MutableFloatState,
    volumePercent: MutableIntState,
    currentRequest: MutableState<PlaybackRequest>,
    progressSeekAppliedFor: MutableState<String?>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    playerError: MutableState<String?>,
    pendingSeekVerifyAtMs: MutableLongState,
    sessionUnseekableHosts: MutableState<Set<String>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    boostHolder: BoostHolder,
    skipSegments: MutableState<List<SkipSegment>>,
    activeSegment: MutableState<SkipSegment?>,
    endedHandledFor: MutableState<String?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    autoplayNext: MutableState<Video?>,
    sleepAtEpisodeEnd: MutableState<Boolean>,
    latestPlayer: State<ExoPlayer>,
    autoplayArmedFor: MutableState<String?>,
) {
    while (true) {
        val p = playerState.value
        positionMs.longValue = p.currentPosition
        // An unknown duration is negative, so it is stored as 0; later checks read 0 as "not known
        // yet".
        durationMs.longValue = p.duration.takeIf { it > 0 } ?: 0L
        isPlaying.value = p.isPlaying
        // Latched: once true it is never set back to false in this loop.
        if (p.isPlaying) hasStartedPlayback.value = true
        // Feed the playtime tracker with the current playing / ended state.
        feedbackTracker.onTick(
            p.isPlaying,
            p.playbackState == Player.STATE_ENDED,
            System.currentTimeMillis(),
        )
        // IDLE counts as buffering too, so a player that is not yet prepared reads as loading.
        isBuffering.value =
            p.playbackState == Player.STATE_BUFFERING || p.playbackState == Player.STATE_IDLE
        volumePercent.value = displayVolumePercent(audioManager, maxVolume, volumeBoost)
        // "Resume" / deep-link start point — apply a percentage-based progress
        // seek once metadata establishes duration, once per video.
        val pct = currentRequest.value.startAtProgressPct
        if (pct != null && durationMs.longValue > 0 &&
            progressSeekAppliedFor.value != currentRequest.value.videoId
        ) {
            // Marked as applied before the position check, so a tick that arrives after the first
            // second uses up the resume without seeking.
            progressSeekAppliedFor.value = currentRequest.value.videoId
            // Only fire the resume seek while playback is still within its
            // first second.
            if (p.currentPosition < 1_000L) {
                runCatching {
                    // pct is a fraction of the duration: 0.4 of 600_000ms seeks to 240_000ms. A
                    // failing seek is swallowed.
                    p.seekTo((pct * durationMs.longValue).toLong())
                }
            }
        }
        // Deferred seek-capability verdict. A changed request, ended playback
        // or a player error drops the pending check. Otherwise, once at least
        // 1.5s have passed and the player is READY or BUFFERING, a position
        // still under 5s or far short of the target marks the stream's host
        // as unseekable.
        if (pendingSeekVerifyTargetMs.longValue >= 0L) {
            // A negative target means no check is pending.
            val target = pendingSeekVerifyTargetMs.longValue
            val req = currentRequest.value
            if (req.videoId != pendingSeekVerifyVideoId.value ||
                req.streamUrl != pendingSeekVerifyStreamUrl.value
            ) {
                clearPendingSeekVerify(
                    pendingSeekVerifyTargetMs,
                    pendingSeekVerifyVideoId,
                    pendingSeekVerifyStreamUrl,
                )
            } else if (
                p.playbackState == Player.STATE_ENDED || playerError.value != null
            ) {
                clearPendingSeekVerify(
                    pendingSeekVerifyTargetMs,
                    pendingSeekVerifyVideoId,
                    pendingSeekVerifyStreamUrl,
                )
            } else if (
                System.currentTimeMillis() - pendingSeekVerifyAtMs.longValue >= 1500L &&
                (p.playbackState == Player.STATE_READY ||
                    p.playbackState == Player.STATE_BUFFERING)
            ) {
                val reached = p.currentPosition
                // With a 600_000ms target, landing at 575_000ms counts as honored and 560_000ms
                // does not. A position under 5s never counts, whatever the target.
                val honoredSeek = reached >= target - 30_000L && reached >= 5_000L
                if (!honoredSeek) {
                    val host = streamHostOf(req.streamUrl)
                    if (host != null) {
                        // The host is added both to this session's set and to the stored settings,
                        // so it is still listed after the screen goes away.
                        sessionUnseekableHosts.value = sessionUnseekableHosts.value + host
                        settings.setUnseekableHosts(settings.unseekableHosts + host)
                    }
                    pokeIndicator(
                        indicator, indicatorTick,
                        PlayerIndicator.Message("This source doesn't support seeking"),
                    )
                }
                // Cleared whatever the verdict, so each pending check is judged only once.
                clearPendingSeekVerify(
                    pendingSeekVerifyTargetMs,
                    pendingSeekVerifyVideoId,
                    pendingSeekVerifyStreamUrl,
                )
            }
        }
        // Reassert the boost gain every tick while boost is above 0.
        if (volumeBoost.floatValue > 0f) {
            applyVolumeBoost(boostHolder, playerState, volumeBoost)
        }
        val showSkip = settings.showSkipButton
        activeSegment.value = if (showSkip) {
            // Both bounds are inclusive. When segments overlap, the first one in the list wins.
            skipSegments.value.firstOrNull { positionMs.longValue in it.startMs..it.endMs }
        } else null
        // End-of-video → next up teaser / autoplay countdown. Movies, trailers
        // and live streams have no "next", so they are skipped. Runs once per
        // videoId (gated by endedHandledFor).
        val atEnd = p.playbackState == Player.STATE_ENDED
        // Only a request that is not a movie, trailer or live stream qualifies.
        val eligibleForAutoplay = !currentRequest.value.isMovie &&
            !currentRequest.value.isTrailer &&
            !currentRequest.value.isLive
        // endedHandledFor is compared with the current videoId, so a new video can arm this again.
        if (atEnd && eligibleForAutoplay &&
            endedHandledFor.value != currentRequest.value.videoId
        ) {
            armNextEpisodeIfEnded(
                settings = settings,
                currentRequest = currentRequest,
                endedHandledFor = endedHandledFor,
                nextEpisodeSuggestion = nextEpisodeSuggestion,
                autoplayNext = autoplayNext,
                sleepAtEpisodeEnd = sleepAtEpisodeEnd,
                latestPlayer = latestPlayer,
                indicator = indicator,
                indicatorTick = indicatorTick,
                autoplayArmedFor = autoplayArmedFor,
            )
        }
        // Once playback is no longer ended and is well before the end, drop
        // the suggestion overlay unless autoplay is armed.
        if (!atEnd && autoplayNext.value == null &&
            nextEpisodeSuggestion.value != null &&
            durationMs.longValue > 0 &&
            positionMs.longValue < durationMs.longValue - 5000
        ) nextEpisodeSuggestion.value = null
        // Scrobble the live player state; trailers are not scrobbled.
        if (!currentRequest.value.isTrailer) {
            // Sent on every tick, including while paused, at the end, or with duration still 0.
            scrobbler.tick(
                currentRequest.value,
                positionMs.longValue,
                durationMs.longValue,
                isPlaying.value,
                atEnd,
            )
        }
        // Tick every second on TV, every 500ms elsewhere.
        delay(if (isTv) 1_000L else 500L)
    }
}
