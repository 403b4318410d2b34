/*
 * Serializes stream replacements and splits each one into a background part and a main-thread
 * part. While it holds replaceMutex, it saves the old request's resume point from the
 * caller-supplied posMs and durMs rather than reading the old player. It then hands every piece of
 * state to applyReplacedStream on Dispatchers.Main. The lock is held until that call returns, so a
 * second replace waits until the first swap is fully applied. The save step runs only for non-live
 * requests, and a stale or disposed call does neither step.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.encodeEpisodeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Saves the playback position of the old (non-live) request, then applies
 * the new request on the main thread. The whole sequence runs under
 * [replaceMutex] and is skipped when [gen] is stale or the screen is disposed.
 */
internal suspend fun replaceStream(old: ExoPlayer,
            oldReq: PlaybackRequest,
            newReq: PlaybackRequest,
            startAtMs: Long,
            autoplay: Boolean,
            replaceMutex: Mutex,
            gen: Int,
            replaceGen: AtomicInteger,
            disposed: AtomicBoolean,
            repository: StreamRepository,
            posMs: Long,
            durMs: Long,
            isTv: Boolean,
            playerError: MutableState<String?>,
            mimeHealAttempted: MutableState<Boolean>,
            streamsJob: MutableState<Job?>,
            availableStreams: MutableState<List<StreamItem>>,
            attemptedLiveSourceIds: MutableState<Set<String>>,
            attemptedVodSourceUrls: MutableState<Set<String>>,
            currentRequest: MutableState<PlaybackRequest>,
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
            errorListener: Player.Listener,
            speed: MutableFloatState,
            playerView: MutableState<PlayerView?>,
            player: MutableState<ExoPlayer>,
        ) {
            // Serialize replaces; a newer replace or a disposed screen skips the work.
            replaceMutex.withLock {
                // return@withLock exits only the locked block, which releases the mutex without
                // saving or swapping anything. For example, a call carrying gen 3 is skipped once
                // replaceGen reads 4.
                if (gen != replaceGen.get() || disposed.get()) return@withLock
                // Live requests leave no resume point, so only VOD positions are written.
                if (!oldReq.isLive) {
                    // The save runs on the caller's dispatcher before the switch to the main
                    // thread. The old position is therefore stored even if applyReplacedStream
                    // later bails on its own re-check. The episode list is passed in the form
                    // produced by encodeEpisodeIds.
                    repository.savePlayback(
                        oldReq.title, oldReq.poster, oldReq.videoId, oldReq.streamUrl,
                        posMs, durMs, oldReq.imdbId, oldReq.season, oldReq.episode,
                        oldReq.seriesName, oldReq.episodeTitle, oldReq.metaId,
                        oldReq.sourceId, oldReq.sourceName, oldReq.streamTitle,
                        oldReq.streamLabel, oldReq.logo, encodeEpisodeIds(oldReq.episodes),
                    )
                }
                // The player and the Compose states are changed on the main thread, while the save
                // above stays off it.
                withContext(Dispatchers.Main) {
                    // Called while the mutex is still held, so the swap steps of two replacements
                    // never interleave. applyReplacedStream checks gen and disposed once more,
                    // since the screen can be disposed during the save or the dispatcher switch.
                    applyReplacedStream(
                        gen = gen,
                        replaceGen = replaceGen,
                        disposed = disposed,
                        oldReq = oldReq,
                        newReq = newReq,
                        isTv = isTv,
                        repository = repository,
                        old = old,
                        startAtMs = startAtMs,
                        autoplay = autoplay,
                        playerError = playerError,
                        mimeHealAttempted = mimeHealAttempted,
                        streamsJob = streamsJob,
                        availableStreams = availableStreams,
                        attemptedLiveSourceIds = attemptedLiveSourceIds,
                        attemptedVodSourceUrls = attemptedVodSourceUrls,
                        currentRequest = currentRequest,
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
                        player = player,
                    )
                }
            }
}
