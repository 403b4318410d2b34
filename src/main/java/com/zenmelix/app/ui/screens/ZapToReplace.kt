/*
 * Switches playback to another TV channel using a stream already chosen for it. It first posts the
 * channel name to the player indicator and then calls replaceStream. Every shared state holder,
 * lock, counter, scope and listener is passed through unchanged. The request passed along is the
 * current request copied with the target channel's and the chosen stream's fields written in. Any
 * request field not named in that copy keeps its present value.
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
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Pair

/**
 * Takes the zap target, the stream picked for it, a lookup result that may be null and the list of
 * playable streams. The remaining parameters are the player screen's shared state and are
 * forwarded to replaceStream. Of those, only currentRequestState is read here, and only to build
 * the new request.
 */
@Suppress("LongParameterList")
internal fun zapToReplace(
    target: TvChannelRef,
    stream: StreamItem,
    result: StreamResult?,
    playable: List<StreamItem>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    currentRequestState: MutableState<PlaybackRequest>,
    disposed: AtomicBoolean,
    replaceGen: AtomicInteger,
    ioScope: CoroutineScope,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJobState: MutableState<Job?>,
    playerState: MutableState<ExoPlayer>,
    replaceMutex: Mutex,
    repository: StreamRepository,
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
    errorListener: Player.Listener,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
) {
    // The indicator gets the channel name before replaceStream is called, so the name is posted
    // first on every zap that reaches this function.
    pokeIndicator(
        indicator,
        indicatorTick,
        PlayerIndicator.Message(target.name),
    )
    // Subtitles are always assigned. When result is null they become an empty list, so a zap
    // without a lookup result does not carry the previous channel's subtitles into the copied
    // request. The streams field becomes the playable list, and liveChannel becomes the target.
    // The start position is 0, and preserveAudioLanguage is passed as true.
    replaceStream(
        disposed = disposed,
        replaceGen = replaceGen,
        ioScope = ioScope,
        liveFallbackGeneration = liveFallbackGeneration,
        pendingLiveFallbackJob = pendingLiveFallbackJobState,
        player = playerState,
        currentRequestState = currentRequestState,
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
        request = currentRequestState.value.copy(
            streamUrl = stream.url,
            title = target.name,
            poster = target.poster,
            metaId = target.metaId,
            subtitles = (result?.subtitles ?: emptyList()),
            type = target.type,
            sourceName = stream.sourceName,
            headers = stream.headers,
            streams = playable,
            mimeType = stream.mimeType,
            liveChannel = target,
        ),
        startPositionMs = 0L,
        preserveAudioLanguage = true,
    )
}
