/*
 * Switches an ongoing live session to another channel without leaving the player screen. First it
 * finds a playable stream for the target: for m3u entries it uses the id directly, and for other
 * addons it waits on the repository's live stream flow. If it finds one, it records the channel's
 * index and hands everything to startZapPlayback on the main thread. If it finds none, it shows a
 * no-stream indicator instead. The zapping flag is always cleared at the end.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex

// ----------------------------------------------------------------------
// Swap the live session to another channel in place.
// ----------------------------------------------------------------------
internal suspend fun zapToChannel(
    target: TvChannelRef,
    repository: StreamRepository,
    channels: List<TvChannelRef>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    currentRequest: MutableState<PlaybackRequest>,
    disposed: AtomicBoolean,
    replaceGen: AtomicInteger,
    ioScope: CoroutineScope,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>,
    replaceMutex: Mutex,
    isTv: Boolean,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
    availableStreams: MutableState<List<StreamItem>>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    resumeOfferMs: MutableState<Long?>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    settings: SettingsStore,
    context: Context,
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: androidx.media3.common.Player.Listener,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
    zapping: MutableState<Boolean>,
) {
    // The try/finally makes finishZapping run on every exit path: early return, timeout, thrown
    // exception or coroutine cancellation.
    try {
        // M3U channels carry their stream URL directly in the meta id.
        val initial = if (target.addonId == "m3u") StreamResult(
            streams = listOf(StreamItem(target.metaId)),
            subtitles = emptyList(),
        ) else withTimeoutOrNull(20_000L) {
            // firstOrNull with a predicate collects the flow only until some emission has at least
            // one playable URL, then stops collecting. If the flow completes without such a
            // result, or 20 seconds pass, initial is null and the stream list below ends up empty.
            repository.liveStreamResultsFlow(target).firstOrNull { result ->
                result.streams.any { isPlayableLiveStreamUrl(it.url) }
            }
        }
        // The result's order is kept and only non-playable URLs are dropped. For the m3u path this
        // is the only check on the URL, so an m3u id that isPlayableLiveStreamUrl rejects ends in
        // the no-stream branch.
        val sorted = (initial?.streams.orEmpty()).filter { isPlayableLiveStreamUrl(it.url) }
        // The first playable entry becomes the starting source, and the whole filtered list is
        // still passed on. For example, with streams [a unplayable, b playable, c playable],
        // sorted is [b, c] and startFrom is b.
        val startFrom = sorted.firstOrNull()
        if (startFrom == null) {
            // The indicator and its tick are UI state, so they are updated on Main.
            withContext(Dispatchers.Main) {
                showNoStreamIndicator(target, indicator, indicatorTick)
            }
            // Returning here skips the pendingTvIndex update below, while the finally block still
            // clears zapping.
            return
        }
        // The index is set only once a stream is known. indexOf uses TvChannelRef equality and
        // yields -1 when the target is not in channels.
        repository.pendingTvIndex = channels.indexOf(target)
        // Playback setup touches the ExoPlayer, the PlayerView and Compose state, so it runs on
        // the main dispatcher.
        withContext(Dispatchers.Main) {
            startZapPlayback(
                target = target,
                startFrom = startFrom,
                initial = initial,
                sorted = sorted,
                indicator = indicator,
                indicatorTick = indicatorTick,
                currentRequest = currentRequest,
                disposed = disposed,
                replaceGen = replaceGen,
                ioScope = ioScope,
                liveFallbackGeneration = liveFallbackGeneration,
                pendingLiveFallbackJob = pendingLiveFallbackJob,
                player = player,
                replaceMutex = replaceMutex,
                repository = repository,
                isTv = isTv,
                playerError = playerError,
                mimeHealAttempted = mimeHealAttempted,
                streamsJob = streamsJob,
                availableStreams = availableStreams,
                attemptedLiveSourceIds = attemptedLiveSourceIds,
                attemptedVodSourceUrls = attemptedVodSourceUrls,
                resumeOfferMs = resumeOfferMs,
                autoplayNext = autoplayNext,
                nextEpisodeSuggestion = nextEpisodeSuggestion,
                resolvedSubs = resolvedSubs,
                settings = settings,
                context = context,
                subsAttached = subsAttached,
                showControls = showControls,
                controlsTick = controlsTick,
                activePlayerListenerGeneration = activePlayerListenerGeneration,
                errorListener = errorListener,
                speed = speed,
                playerView = playerView,
            )
        }
    } finally {
        // NonCancellable lets this main-thread switch still run after cancellation. Without it,
        // withContext would throw at once and zapping would stay set.
        withContext(NonCancellable + Dispatchers.Main) { finishZapping(zapping) }
    }
}
