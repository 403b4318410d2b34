/*
 * Polls a live, non-TV player every 500 ms for as long as the player and request it started with
 * are still the latest ones. It times each buffering spell that begins after playback has been
 * seen, and lets shouldFailoverStalledLiveRebuffer decide when that spell has gone on too long. At
 * that point it either calls nextSource, passing on all the shared player and screen state, or it
 * sets playerError once liveRebufferRecoveries has reached 2. This function increments
 * liveRebufferRecoveries but never resets it, so the cap covers every call that shares that
 * counter.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.SourceDiagnostics
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.shouldFailoverStalledLiveRebuffer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/** Watches live streams (non-TV) for prolonged rebuffering after playback started, then fails over to another source. */
internal suspend fun monitorLiveStall(
    isTv: Boolean,
    disposed: AtomicBoolean,
    latestPlayer: State<ExoPlayer>,
    latestRequest: State<PlaybackRequest>,
    currentRequest: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    liveRebufferRecoveries: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    settings: SettingsStore,
    availableStreams: MutableState<List<StreamItem>>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    liveFallbackGeneration: AtomicInteger,
    ioScope: CoroutineScope,
    pendingLiveFallbackJob: MutableState<Job?>,
    repository: StreamRepository,
    sourcesOpen: MutableState<Boolean>,
    replaceGen: AtomicInteger,
    replaceMutex: Mutex,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
    resumeOfferMs: MutableState<Long?>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    context: Context,
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: Player.Listener,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
    streamsLoading: MutableState<Boolean>,
    hiddenIncompatibleCount: MutableState<Int>,
    hasStartedPlayback: MutableState<Boolean>
) {
    // VOD requests and TV return at once, so the loop never starts for them.
    if (!currentRequest.value.isLive || isTv) return
    // The player is captured once, and the identity check against latestPlayer ends the loop when
    // the player is replaced, so this loop never acts on a stale player.
    val p = playerState.value
    // This flag is sticky: once it is true it stays true. Buffering during startup, before
    // anything has played, is not timed, but any later rebuffer is.
    var wasPlaying = p.isPlaying
    // A null value means no buffering spell is being timed right now.
    var bufStart: Long? = null
    while (!disposed.get() && p === latestPlayer.value &&
        currentRequest.value == latestRequest.value
    ) {
        wasPlaying = wasPlaying || p.isPlaying
        // All three conditions must hold. If the user pauses (playWhenReady is false) or the
        // player is in any other state, the else branch clears the timer.
        if (wasPlaying && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
            // System.nanoTime divided by 1,000,000 gives monotonic milliseconds, so changes to the
            // wall clock do not affect elapsed times.
            val now = System.nanoTime() / 1_000_000L
            // The first buffering poll starts the clock. For example, if buffering is seen at
            // 10,000 ms, the polls after it report an elapsed time of about 500, 1,000, and so on.
            if (bufStart == null) bufStart = now
            // The flags passed here were already checked above. The threshold itself lives in
            // shouldFailoverStalledLiveRebuffer.
            if (shouldFailoverStalledLiveRebuffer(
                    isLive = currentRequest.value.isLive,
                    isTv = isTv,
                    playWhenReady = p.playWhenReady,
                    hasEverPlayed = wasPlaying,
                    isBuffering = p.playbackState == Player.STATE_BUFFERING,
                    elapsedMs = now - bufStart
                )
            ) {
                // Only two recoveries are allowed. Counter values 0 and 1 pass and are raised to 1
                // and 2, so a third timed-out stall goes to the error branch.
                if (liveRebufferRecoveries.intValue < 2) {
                    liveRebufferRecoveries.intValue++
                    SourceDiagnostics.record("Live playback", "rebuffer_timeout", now - bufStart)
                    // The message is posted through indicator and indicatorTick before the source
                    // switch starts.
                    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Live stream stalled \u2014 trying another source\u2026"))
                    // Every piece of shared state is forwarded because nextSource runs the source
                    // switch itself, with exhaustLiveFallback set to true.
                    nextSource(
                        isTv = isTv,
                        settings = settings,
                        availableStreams = availableStreams,
                        currentRequest = currentRequest,
                        attemptedLiveSourceIds = attemptedLiveSourceIds,
                        attemptedVodSourceUrls = attemptedVodSourceUrls,
                        liveFallbackGeneration = liveFallbackGeneration,
                        ioScope = ioScope,
                        pendingLiveFallbackJob = pendingLiveFallbackJob,
                        playerState = playerState,
                        repository = repository,
                        disposed = disposed,
                        sourcesOpen = sourcesOpen,
                        indicator = indicator,
                        indicatorTick = indicatorTick,
                        replaceGen = replaceGen,
                        replaceMutex = replaceMutex,
                        playerError = playerError,
                        mimeHealAttempted = mimeHealAttempted,
                        streamsJob = streamsJob,
                        resumeOfferMs = resumeOfferMs,
                        autoplayNext = autoplayNext,
                        nextEpisodeSuggestion = nextEpisodeSuggestion,
                        resolvedSubs = resolvedSubs,
                        context = context,
                        subsAttached = subsAttached,
                        showControls = showControls,
                        controlsTick = controlsTick,
                        activePlayerListenerGeneration = activePlayerListenerGeneration,
                        errorListener = errorListener,
                        speed = speed,
                        playerView = playerView,
                        streamsLoading = streamsLoading,
                        hiddenIncompatibleCount = hiddenIncompatibleCount,
                        hasStartedPlayback = hasStartedPlayback,
                        exhaustLiveFallback = true
                    )
                } else {
                    SourceDiagnostics.record("Live playback", "fallback_exhausted", now - bufStart)
                    // Setting this string is how the exhausted case reaches the user. No further
                    // switch is attempted.
                    playerError.value = "Live stream stopped responding. Try Retry or choose another source."
                }
                // Both branches end the loop. Any new source is left to other code rather than
                // being watched by this call.
                break
            }
        } else {
            // Clearing the timer stops separate short buffering spells from adding up to one long
            // stall.
            bufStart = null
        }
        // Each poll adds about 500 ms, so elapsed times are accurate only to about half a second.
        delay(500)
    }
}
