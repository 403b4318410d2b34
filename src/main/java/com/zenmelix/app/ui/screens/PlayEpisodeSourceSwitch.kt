/*
 * Chooses a stream for a newly selected episode and hands it to replaceStream, together with all
 * the player and screen state that call needs. The class holds only references to state owned by
 * the caller: Compose state holders, atomics, a mutex, a scope and the player. switchSource keeps
 * the playable streams from the lookup result and picks the one closest to the previous source and
 * quality lane. It then builds a new PlaybackRequest for that episode, starting from zero with
 * attempted sources reset, and finally clears switchingMedia.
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
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.data.streamQualityLabel
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Each constructor value is passed on to replaceStream as the same instance, so any writes it
 * makes go into the caller's state holders.
 */
class PlayEpisodeSourceSwitch(
    private val result: StreamResult?,
    private val video: Video,
    private val prevSourceId: String?,
    private val prevLane: String?,
    private val prevSource: String?,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val hiddenIncompatibleCount: MutableState<Int>,
    private val disposed: AtomicBoolean,
    private val replaceGen: AtomicInteger,
    private val ioScope: CoroutineScope,
    private val liveFallbackGeneration: AtomicInteger,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val player: MutableState<ExoPlayer>,
    private val replaceMutex: Mutex,
    private val repository: StreamRepository,
    private val isTv: Boolean,
    private val playerError: MutableState<String?>,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val streamsJob: MutableState<Job?>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
    private val attemptedVodSourceUrls: MutableState<Set<String>>,
    private val resumeOfferMs: MutableState<Long?>,
    private val autoplayNext: MutableState<Video?>,
    private val nextEpisodeSuggestion: MutableState<Video?>,
    private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val settings: SettingsStore,
    private val context: Context,
    private val subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    private val showControls: MutableState<Boolean>,
    private val controlsTick: MutableIntState,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val errorListener: androidx.media3.common.Player.Listener,
    private val speed: MutableFloatState,
    private val playerView: MutableState<PlayerView?>,
    private val switchingMedia: MutableState<Boolean>,
) {
    // A null result is handled like an empty stream list and ends in the "No sources found"
    // message.
    fun switchSource() {
        val list = result?.streams ?: emptyList()
        // Only these filtered streams can be picked, but availableStreams later receives the full
        // unfiltered list.
        val playable = list.filter { isPlayableLiveStreamUrl(it.url) }
        // Prefer the previous source and quality, then loosen the match step by step.
        val pick =
            playable.firstOrNull {
                // Each step checks its previous value for null, so a step with no previous data
                // matches nothing. For example, with prevSourceId "a" and prevLane "1080p", a 720p
                // stream from "a" fails this step but is taken by the next one.
                prevSourceId != null &&
                    it.sourceId == prevSourceId &&
                    streamQualityLabel(it) == prevLane
            }
                ?: playable.firstOrNull { prevSourceId != null && it.sourceId == prevSourceId }
                ?: playable.firstOrNull {
                    // The name is sourceName, or name when sourceName is null, so streams without
                    // a sourceName are compared by their display name.
                    prevSource != null &&
                        (it.sourceName ?: it.name) == prevSource &&
                        streamQualityLabel(it) == prevLane
                }
                ?: playable.firstOrNull {
                    // If no step matches, the first playable stream in result order is used.
                    prevSource != null && (it.sourceName ?: it.name) == prevSource
                }
                ?: playable.firstOrNull()
        // pick is null only when there is no playable stream. In that case the current request and
        // stream list stay as they are.
        if (pick == null) {
            pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("No sources found for this episode"))
        } else {
            // For seriesName "Show", season 2 and episode 5, the title becomes "Show S2E5".
            // Without a seriesName, the current title is used as the base.
            val baseTitle = currentRequest.value.seriesName ?: currentRequest.value.title
            // This is set before replaceStream runs, so that call sees the new episode's streams.
            availableStreams.value = list
            hiddenIncompatibleCount.value = 0
            // The poster keeps the current one when the episode has no thumbnail. Subtitles and
            // streams fall back to empty lists when result is null.
            replaceStream(
                currentRequest.value.copy(
                    streamUrl = pick.url,
                    title = "$baseTitle S${video.season}E${video.episode}",
                    poster = video.thumbnail ?: currentRequest.value.poster,
                    videoId = video.id,
                    subtitles = result?.subtitles ?: emptyList(),
                    season = video.season,
                    episode = video.episode,
                    streamLabel = streamQualityLabel(pick),
                    episodeTitle = video.title,
                    headers = pick.headers,
                    sourceName = pick.sourceName,
                    sourceId = pick.sourceId,
                    streamTitle = pick.title ?: pick.name,
                    mimeType = pick.mimeType,
                    streams = result?.streams ?: emptyList(),
                ),
                startPositionMs = 0L,
                resetAttemptedSources = true,
                disposed = disposed,
                replaceGen = replaceGen,
                ioScope = ioScope,
                liveFallbackGeneration = liveFallbackGeneration,
                pendingLiveFallbackJob = pendingLiveFallbackJob,
                player = player,
                currentRequestState = currentRequest,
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
        // This runs after both branches, so the flag is cleared even when no source was found.
        switchingMedia.value = false
    }
}
