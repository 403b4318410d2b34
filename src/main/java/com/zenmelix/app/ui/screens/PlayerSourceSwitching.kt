/*
 * Switches what the player plays on the same screen: another source of the current title, the next
 * untried source after a failure, another episode, or a neighbouring live channel. Every path ends
 * in the public replaceStream, which snapshots the old player's position, duration and, if asked,
 * its audio language on the caller's thread. It then runs the other replaceStream overload in
 * ioScope and afterwards reapplies the audio language on Main if its generation is still current.
 * switchSource builds the new request from a StreamItem, nextSource records tried sources before
 * picking the next one or starting a channel re-lookup, playEpisode resolves another episode's
 * streams, and zapDelta picks the neighbouring channel. Shared counters tell async work that the
 * screen has moved on: replaceGen for switches and liveFallbackGeneration for fallback searches,
 * while disposed stops new work once the screen is gone.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.LivePlaybackPolicy
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.data.streamQualityLabel
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Switching what the player plays without leaving the screen: another source of the same title
// (picked, or after a failure), another episode, another live channel. Every switch goes through
// replaceStream, which saves the old position and swaps the stream under the screen's replace
// lock (ReplaceStream.kt), then applies it on the main thread (ApplyReplacedStream.kt).

/**
 * Starts a switch to [request] at [startPositionMs]. Each call takes a new replace generation, so
 * an older switch still waiting for the lock gives up. A pending live fallback is cancelled first.
 * [resetAttemptedSources] starts the failover bookkeeping afresh (a new episode);
 * [preserveAudioLanguage] keeps the audio language that was playing (a live zap).
 */
internal fun replaceStream(
    request: PlaybackRequest,
    startPositionMs: Long,
    resetAttemptedSources: Boolean = false,
    preserveAudioLanguage: Boolean = false,
    disposed: AtomicBoolean,
    replaceGen: AtomicInteger,
    ioScope: CoroutineScope,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>,
    currentRequestState: MutableState<PlaybackRequest>,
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
    autoplay: Boolean = true,
) {
    // Once disposed, nothing starts and replaceGen is left unchanged.
    if (disposed.get()) return
    val gen = replaceGen.incrementAndGet()
    preemptPendingLiveFallback(liveFallbackGeneration, pendingLiveFallbackJob)
    // The old player and request are captured now because the coroutine runs later, when
    // player.value and currentRequestState may already point at something else.
    val old = player.value
    val oldReq = currentRequestState.value
    // Any exception from the player getter gives a position of 0 instead of aborting the switch.
    val posMs = runCatching { old.currentPosition }.getOrDefault(0L)
    // Only a positive duration is kept; C.TIME_UNSET (negative), 0 or an exception all become 0.
    // For example, 5_400_000 stays 5_400_000 and TIME_UNSET becomes 0.
    val durMs = runCatching { old.duration }.getOrDefault(C.TIME_UNSET).takeIf { it > 0 } ?: 0L
    // A reset clears every live identity and seeds the VOD set with only the URL about to play, so
    // nextSource starts the new episode's failover from a clean list but never picks this URL
    // again.
    if (resetAttemptedSources) {
        attemptedLiveSourceIds.value = emptySet()
        attemptedVodSourceUrls.value = setOf(request.streamUrl)
    } else if (!request.isLive) {
        attemptedVodSourceUrls.value = attemptedVodSourceUrls.value + request.streamUrl
    }
    // Only with preserveAudioLanguage: takes the first selected audio group, then the first
    // selected track in it, then that track's language. No selected audio, a null language or any
    // exception gives null, and null leaves the preference untouched below.
    val audioLanguage = if (preserveAudioLanguage) {
        runCatching {
            old.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
                ?.let { g -> (0 until g.length).firstOrNull { g.isTrackSelected(it) }?.let { g.getTrackFormat(it).language } }
        }.getOrNull()
    } else null
    // The swap runs off the caller's thread in ioScope, using the other replaceStream overload,
    // which receives the snapshots taken above plus this call's generation.
    ioScope.launch {
        replaceStream(
            old, oldReq, request, startPositionMs, autoplay, replaceMutex, gen, replaceGen, disposed, repository,
            posMs, durMs, isTv, playerError, mimeHealAttempted, streamsJob, availableStreams, attemptedLiveSourceIds,
            attemptedVodSourceUrls, currentRequestState, resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs,
            settings, context, subsAttached, showControls, controlsTick, activePlayerListenerGeneration, errorListener,
            speed, playerView, player,
        )
        // The language is set only after the swap returns, so it is applied to whatever player
        // player.value then holds, not to the old one captured above.
        if (audioLanguage != null) {
            // Player access is moved to the main thread for the track selection change.
            withContext(Dispatchers.Main) {
                // Skipped if a newer replaceStream call has incremented replaceGen meanwhile or
                // the screen was disposed, so a stale language never overrides a later switch.
                if (gen == replaceGen.get() && !disposed.get()) {
                    val p = player.value
                    // buildUpon keeps every other track selection parameter and changes only the
                    // preferred audio language.
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(audioLanguage).build()
                }
            }
        }
    }
}

/** The request of [req] moved to [item], one of its sources. */
internal fun PlaybackRequest.withSource(item: StreamItem): PlaybackRequest = copy(
    streamUrl = item.url,
    headers = item.headers,
    sourceName = item.sourceName,
    sourceId = item.sourceId,
    streamLabel = streamQualityLabel(item) ?: streamLabel,
    streamTitle = item.title ?: item.name,
    mimeType = item.mimeType,
)

/** Switches playback to [item], another source of the current title; VOD keeps its position. */
internal fun switchSource(
    isTv: Boolean,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    currentRequest: MutableState<PlaybackRequest>,
    sourcesOpen: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    player: MutableState<ExoPlayer>,
    disposed: AtomicBoolean,
    replaceGen: AtomicInteger,
    ioScope: CoroutineScope,
    replaceMutex: Mutex,
    repository: StreamRepository,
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
    item: StreamItem,
) {
    // Read once, so the live check and the new request both come from the request playing at the
    // moment of the click.
    val req = currentRequest.value
    // The sources list is closed at once, before the new stream has loaded.
    sourcesOpen.value = false
    // A blank sourceName falls through to the item name, and a null name to the generic text; for
    // example sourceName "" with name "1080p" shows "Switching to 1080p…".
    pokeIndicator(
        indicator, indicatorTick,
        PlayerIndicator.Message("Switching to ${item.sourceName?.takeIf { it.isNotBlank() } ?: item.name ?: "another source"}…", true),
    )
    // Live streams always restart at 0 because their position is not carried over; VOD keeps the
    // current position, or 0 if the player getter throws.
    val position = if (req.isLive) 0L else runCatching { player.value.currentPosition }.getOrDefault(0L)
    // Options left out keep their defaults: tried sources are not reset, the audio language is not
    // preserved and autoplay stays on.
    replaceStream(
        req.withSource(item),
        startPositionMs = position,
        disposed = disposed, replaceGen = replaceGen, ioScope = ioScope,
        liveFallbackGeneration = liveFallbackGeneration, pendingLiveFallbackJob = pendingLiveFallbackJob,
        player = player, currentRequestState = currentRequest, replaceMutex = replaceMutex,
        repository = repository, isTv = isTv, playerError = playerError, mimeHealAttempted = mimeHealAttempted,
        streamsJob = streamsJob, availableStreams = availableStreams, attemptedLiveSourceIds = attemptedLiveSourceIds,
        attemptedVodSourceUrls = attemptedVodSourceUrls, resumeOfferMs = resumeOfferMs, autoplayNext = autoplayNext,
        nextEpisodeSuggestion = nextEpisodeSuggestion, resolvedSubs = resolvedSubs, settings = settings,
        context = context, subsAttached = subsAttached, showControls = showControls, controlsTick = controlsTick,
        activePlayerListenerGeneration = activePlayerListenerGeneration, errorListener = errorListener,
        speed = speed, playerView = playerView,
    )
}

/**
 * Failover: moves to the next source that hasn't been tried. Live streams take the next untried
 * candidate of the list, and when the list is used up (with [exhaustLiveFallback]) look the
 * channel's sources up again; VOD takes the next playable source not tried yet and keeps the
 * position. With nothing left the error is shown.
 */
internal fun nextSource(
    isTv: Boolean,
    settings: SettingsStore,
    availableStreams: MutableState<List<StreamItem>>,
    currentRequest: MutableState<PlaybackRequest>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    liveFallbackGeneration: AtomicInteger,
    ioScope: CoroutineScope,
    pendingLiveFallbackJob: MutableState<Job?>,
    playerState: MutableState<ExoPlayer>,
    repository: StreamRepository,
    disposed: AtomicBoolean,
    sourcesOpen: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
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
    hasStartedPlayback: MutableState<Boolean>,
    exhaustLiveFallback: Boolean = false,
) {
    // After disposal no failover is attempted, not even the error message.
    if (disposed.get()) return
    val req = currentRequest.value
    // The playing source in StreamItem form, used as the reference for the live candidate lookup
    // and passed to the re-lookup search.
    val current = req.asStreamItem()
    // Every failover goes through switchSource, so it gets the same indicator message, closed
    // sources list and position handling as a manual pick.
    val switchTo: (StreamItem) -> Unit = { item ->
        switchSource(
            isTv, liveFallbackGeneration, pendingLiveFallbackJob, currentRequest, sourcesOpen, indicator, indicatorTick,
            playerState, disposed, replaceGen, ioScope, replaceMutex, repository, playerError, mimeHealAttempted,
            streamsJob, availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
            nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick,
            activePlayerListenerGeneration, errorListener, speed, playerView, item,
        )
    }
    if (req.isLive) {
        // The failing stream's identity is added first, so nextUntriedCandidate cannot hand back
        // the stream that just failed.
        attemptedLiveSourceIds.value = attemptedLiveSourceIds.value + LivePlaybackPolicy.candidateIdentity(current)
        val next = LivePlaybackPolicy.nextUntriedCandidate(availableStreams.value, current, attemptedLiveSourceIds.value)
        if (next != null) {
            // The chosen candidate is marked tried before switching; if it fails too, the next
            // call moves past it instead of looping between two streams.
            attemptedLiveSourceIds.value = attemptedLiveSourceIds.value + LivePlaybackPolicy.candidateIdentity(next)
            switchTo(next)
            return
        }
        val channel = req.liveChannel
        // The channel re-lookup only runs when the caller asks for it, the request carries a
        // channel and the device is not TV; otherwise control falls through to the error below.
        if (exhaustLiveFallback && channel != null && !isTv) {
            // Any earlier re-lookup is cancelled first, and the generation is read only
            // afterwards, so the new search is given the generation current after the cancel,
            // together with the player and request at start.
            preemptPendingLiveFallback(liveFallbackGeneration, pendingLiveFallbackJob)
            val generation = liveFallbackGeneration.get()
            val playerAtStart = playerState.value
            pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Looking for another source…", true))
            // The job is stored so a later preemptPendingLiveFallback (for example from
            // replaceStream) can cancel this search.
            pendingLiveFallbackJob.value = ioScope.launch {
                awaitMobileLiveFallbackCandidateJob(
                    channel, repository, req, disposed, liveFallbackGeneration, generation, playerAtStart, current,
                    currentRequest, playerState, availableStreams, attemptedLiveSourceIds, isTv, pendingLiveFallbackJob,
                    sourcesOpen, indicator, indicatorTick, replaceGen, ioScope, replaceMutex, playerError,
                    mimeHealAttempted, streamsJob, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
                    nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick,
                    activePlayerListenerGeneration, errorListener, speed, playerView,
                )
            }
            // No error is set here; the outcome, found or not, is left to the search job.
            return
        }
        // Reached when every listed candidate was tried and no re-lookup applies; the error text
        // and the indicator say the same thing.
        playerError.value = "No other sources available"
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("No other sources available"))
        return
    }
    // The failing URL is recorded even if it was already there (a set ignores duplicates), so no
    // VOD URL is picked twice.
    attemptedVodSourceUrls.value = attemptedVodSourceUrls.value + req.streamUrl
    // Only streams whose URL passes isPlayableLiveStreamUrl and has not been tried are candidates;
    // list order decides among them.
    val untried = availableStreams.value.filter { isPlayableLiveStreamUrl(it.url) && it.url !in attemptedVodSourceUrls.value }
    // The same addon's other streams first, then any addon's.
    val next = untried.firstOrNull { req.sourceId != null && it.sourceId == req.sourceId } ?: untried.firstOrNull()
    // With no candidate the error is always set, even while streams are still loading; the extra
    // indicator only tells the user that more may arrive.
    if (next == null) {
        if (streamsLoading.value) {
            pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Source failed — waiting for more sources…", true))
        }
        playerError.value = "This source failed and no other source worked. Choose another source."
        // The sources list opens only if playback had started at some point or some sources were
        // hidden as incompatible; otherwise it stays closed.
        if (hasStartedPlayback.value || hiddenIncompatibleCount.value > 0) sourcesOpen.value = true
        return
    }
    // VOD failover keeps the playback position, because switchSource reads it from the player for
    // non-live requests.
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Source failed — trying another…", true))
    switchTo(next)
}

// ---------------------------------------------------------------- episodes

/** Click on an episode row: plays that episode (see [playEpisode]). */
internal fun PlayerVideoClickAction(
    video: Video,
    disposed: AtomicBoolean,
    ioScope: CoroutineScope,
    episodesOpen: MutableState<Boolean>,
    switchingMedia: MutableState<Boolean>,
    currentRequest: MutableState<PlaybackRequest>,
    repository: StreamRepository,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    replaceGen: AtomicInteger,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>,
    replaceMutex: Mutex,
    isTv: Boolean,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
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
): () -> Unit = {
    // The current episode's row just closes the list.
    if (video.id == currentRequest.value.videoId) {
        episodesOpen.value = false
    } else if (!switchingMedia.value) {
        // Launched on Main because playEpisode suspends and expects the main thread for its state
        // writes.
        ioScope.launch(Dispatchers.Main) {
            playEpisode(
                disposed, ioScope, episodesOpen, switchingMedia, currentRequest, repository,
                indicator, indicatorTick, availableStreams, hiddenIncompatibleCount,
                replaceGen, liveFallbackGeneration, pendingLiveFallbackJob,
                player, replaceMutex, isTv, playerError, mimeHealAttempted, streamsJob,
                attemptedLiveSourceIds, attemptedVodSourceUrls,
                resumeOfferMs, autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings,
                context, subsAttached, showControls, controlsTick,
                activePlayerListenerGeneration, errorListener, speed, playerView, video,
            )
        }
    }
}

/**
 * Plays [video], another episode of the current series: looks its streams up, waiting (up to
 * 20 s) for the addon that served the current episode, and switches to the best match of the
 * current source and quality (see [PlayEpisodeSourceSwitch]). Runs on the main thread.
 */
internal suspend fun playEpisode(
    disposed: AtomicBoolean,
    ioScope: CoroutineScope,
    episodesOpen: MutableState<Boolean>,
    switchingMedia: MutableState<Boolean>,
    currentRequest: MutableState<PlaybackRequest>,
    repository: StreamRepository,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    replaceGen: AtomicInteger,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    player: MutableState<ExoPlayer>,
    replaceMutex: Mutex,
    isTv: Boolean,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<Job?>,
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
    video: Video,
) {
    // A click that arrives after disposal does nothing, and switchingMedia is not touched.
    if (disposed.get()) return
    episodesOpen.value = false
    // Set before the IO lookup suspends, so a second click during the lookup is dropped by
    // PlayerVideoClickAction.
    switchingMedia.value = true
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Loading episode…", true))
    // The request is captured before the lookup; its source id, label and name are what the new
    // episode's streams are matched against.
    val req = currentRequest.value
    val prevSource = req.sourceName?.takeIf { it.isNotBlank() }
    // A holder the resolver receives alongside the result; whatever it holds is used when the
    // resolver times out, throws or returns null.
    val latest = Ref.ObjectRef<StreamResult?>()
    // Fallback chain: the resolver's result within 20 s, else latest.element, else a fresh lookup
    // for the current request with the new videoId; if that last lookup throws too, result is null
    // and is still passed on below.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            withTimeoutOrNull(20_000L) { resolveEpisodeStream(repository, req.type, video, latest, prevSource) }
        }.getOrNull() ?: latest.element ?: runCatching { freshStreamResult(repository, req.copy(videoId = video.id)) }.getOrNull()
    }
    // Disposed during the lookup: the flag is cleared so the screen isn't left in switching mode,
    // and nothing is played.
    if (disposed.get()) {
        switchingMedia.value = false
        return
    }
    // The flag is handed on here rather than cleared, and the previous source id, label and name
    // go along for matching.
    PlayEpisodeSourceSwitch(
        result, video, req.sourceId, req.streamLabel, prevSource, indicator, indicatorTick, currentRequest,
        availableStreams, hiddenIncompatibleCount, disposed, replaceGen, ioScope, liveFallbackGeneration,
        pendingLiveFallbackJob, player, replaceMutex, repository, isTv, playerError, mimeHealAttempted, streamsJob,
        attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext, nextEpisodeSuggestion,
        resolvedSubs, settings, context, subsAttached, showControls, controlsTick, activePlayerListenerGeneration,
        errorListener, speed, playerView, switchingMedia,
    ).switchSource()
}

// ---------------------------------------------------------------- live channels

/** Zapping needs a live request and a channel list of at least two. */
internal fun canZap(zapChannels: List<TvChannelRef>, currentRequest: MutableState<PlaybackRequest>): Boolean =
    currentRequest.value.isLive && zapChannels.size > 1

/** Channel up ([delta] 1) or down (-1) through [zapChannels], wrapping around at either end. */
internal fun zapDelta(
    zapChannels: List<TvChannelRef>,
    repository: StreamRepository,
    disposed: AtomicBoolean,
    ioScope: CoroutineScope,
    currentRequest: MutableState<PlaybackRequest>,
    liveFallbackGeneration: AtomicInteger,
    pendingLiveFallbackJob: MutableState<Job?>,
    zapping: MutableState<Boolean>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    replaceGen: AtomicInteger,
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
    errorListener: Any,
    speed: MutableFloatState,
    playerView: MutableState<PlayerView?>,
    delta: Int,
) {
    // Ignored while a zap is already in progress, with an empty channel list, or after disposal;
    // an empty list would also make lastIndex negative in the clamp below.
    if (zapping.value || zapChannels.isEmpty() || disposed.get()) return
    val req = currentRequest.value
    // Finds the current position by exact channel match, then by a channel whose metaId equals the
    // request's metaId or videoId, then falls back to repository.pendingTvIndex clamped into
    // range; for example pendingTvIndex 7 with 5 channels gives 4.
    val idx = zapChannels.indexOfFirst { it == req.liveChannel }.takeIf { it >= 0 }
        ?: zapChannels.indexOfFirst { it.metaId == req.metaId || it.metaId == req.videoId }.takeIf { it >= 0 }
        ?: repository.pendingTvIndex.coerceIn(0, zapChannels.lastIndex)
    // floorMod keeps the index in range in both directions: with 5 channels, index 0 and delta -1
    // give 4, and index 4 and delta 1 give 0.
    val target = zapChannels[Math.floorMod(idx + delta, zapChannels.size)]
    // Set before the coroutine starts, so repeated presses are ignored until the zap code clears
    // it (see finishZapping).
    zapping.value = true
    // The target channel's name is shown immediately, before any of its streams have been looked
    // up.
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message(target.name, true))
    ioScope.launch {
        // errorListener arrives typed as Any and is cast here, so callers must pass a
        // Player.Listener or the cast throws inside the coroutine.
        zapToChannel(
            target, repository, zapChannels, indicator, indicatorTick, currentRequest, disposed, replaceGen, ioScope,
            liveFallbackGeneration, pendingLiveFallbackJob, player, replaceMutex, isTv, playerError, mimeHealAttempted,
            streamsJob, availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs, autoplayNext,
            nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick,
            activePlayerListenerGeneration, errorListener as Player.Listener, speed, playerView, zapping,
        )
    }
}

/**
 * Shows the indicator for a zapped-to channel that has no stream.
 */
internal fun showNoStreamIndicator(target: TvChannelRef, indicator: MutableState<PlayerIndicator?>, indicatorTick: MutableIntState) =
    zapToNoStream(target, indicator, indicatorTick)

/**
 * Clears the zapping flag so zapDelta accepts the next press.
 */
internal fun finishZapping(zapping: MutableState<Boolean>) = zapToClearZapping(zapping)

/** Plays [startFrom], the first playable stream of the zapped-to channel. */
internal fun startZapPlayback(
    target: TvChannelRef,
    startFrom: StreamItem,
    initial: StreamResult?,
    sorted: List<StreamItem>,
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
    // After disposal no zap playback is started.
    if (disposed.get()) return
    // The chosen stream, the initial result and the sorted candidate list all go to zapToReplace,
    // which performs the switch.
    zapToReplace(
        target, startFrom, initial, sorted, indicator, indicatorTick, currentRequest, disposed, replaceGen, ioScope,
        liveFallbackGeneration, pendingLiveFallbackJob, player, replaceMutex, repository, isTv, playerError,
        mimeHealAttempted, streamsJob, availableStreams, attemptedLiveSourceIds, attemptedVodSourceUrls, resumeOfferMs,
        autoplayNext, nextEpisodeSuggestion, resolvedSubs, settings, context, subsAttached, showControls, controlsTick,
        activePlayerListenerGeneration, errorListener, speed, playerView,
    )
}

/** The predicate the live fallback search applies to each result (see [selectMobileLiveFallbackCandidate]). */
internal fun MobileLiveFallbackCandidateMatch(
    selected: Ref.ObjectRef<StreamItem?>,
    disposed: AtomicBoolean,
    liveFallbackGeneration: AtomicInteger,
    generation: Int,
    requestAtStart: PlaybackRequest,
    playerAtStart: ExoPlayer,
    current: StreamItem,
    currentRequest: MutableState<PlaybackRequest>,
    player: MutableState<ExoPlayer>,
    availableStreams: MutableState<List<StreamItem>>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
): suspend (StreamResult) -> Boolean = { result ->
    selectMobileLiveFallbackCandidate(
        selected, disposed, liveFallbackGeneration, generation, requestAtStart, playerAtStart, current,
        currentRequest, player, availableStreams, attemptedLiveSourceIds, result,
    )
}

/** Searches the channel's sources again for one not tried yet; null when none turns up. */
internal suspend fun adHocv2MobileLiveFallbackStreamCompat(
    liveChannel: TvChannelRef,
    repository: StreamRepository,
    requestAtStart: PlaybackRequest,
    disposed: AtomicBoolean,
    liveFallbackGeneration: AtomicInteger,
    generation: Int,
    playerAtStart: ExoPlayer,
    current: StreamItem?,
    currentRequestState: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    availableStreamsState: MutableState<List<StreamItem>>,
    attemptedLiveSourceIdsState: MutableState<Set<String>>,
): StreamItem? {
    // Holder that the search fills in when it picks a candidate; it stays null otherwise.
    val selected = Ref.ObjectRef<StreamItem?>()
    // With no current stream given, the request at the start of the fallback, as a StreamItem, is
    // the reference the search compares against.
    MobileLiveFallbackCandidateSearch(
        liveChannel, repository, requestAtStart, selected, disposed, liveFallbackGeneration, generation,
        playerAtStart, current ?: requestAtStart.asStreamItem(), currentRequestState, playerState,
        availableStreamsState, attemptedLiveSourceIdsState,
    ).run()
    // Null when the search selected nothing, which callers treat as no source found.
    return selected.element
}

/** Applies what the live fallback search found (or reports that it found nothing). */
internal suspend fun applyMobileLiveFallbackCandidate(
    disposed: AtomicBoolean,
    liveFallbackGeneration: AtomicInteger,
    generation: Int,
    requestAtStart: PlaybackRequest,
    playerAtStart: ExoPlayer,
    candidateStream: StreamItem?,
    currentRequestState: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    isTvState: Boolean,
    pendingLiveFallbackJobState: MutableState<Job?>,
    sourcesOpenState: MutableState<Boolean>,
    indicatorState: MutableState<PlayerIndicator?>,
    indicatorTickState: MutableIntState,
    replaceGenState: AtomicInteger,
    ioScopeState: CoroutineScope,
    replaceMutexState: Mutex,
    repository: StreamRepository,
    playerErrorState: MutableState<String?>,
    mimeHealAttemptedState: MutableState<Boolean>,
    streamsJobState: MutableState<Job?>,
    availableStreamsState: MutableState<List<StreamItem>>,
    attemptedLiveSourceIdsState: MutableState<Set<String>>,
    attemptedVodSourceUrlsState: MutableState<Set<String>>,
    resumeOfferMsState: MutableState<Long?>,
    autoplayNextState: MutableState<Video?>,
    nextEpisodeSuggestionState: MutableState<Video?>,
    resolvedSubsState: MutableState<List<ResolvedSubtitle>>,
    settingsState: SettingsStore,
    contextState: Context,
    subsAttachedState: MutableState<Pair<ExoPlayer, String>?>,
    showControlsState: MutableState<Boolean>,
    controlsTickState: MutableIntState,
    activePlayerListenerGenerationState: AtomicInteger,
    errorListenerState: Player.Listener,
    speedState: MutableFloatState,
    playerViewState: MutableState<PlayerView?>,
) {
    // The candidate is wrapped in a Ref because MobileLiveFallbackSwitch takes one, and the
    // constructed value is invoked at once with (); a null candidate is passed through as is.
    MobileLiveFallbackSwitch(
        disposed, liveFallbackGeneration, generation, requestAtStart, playerAtStart,
        Ref.ObjectRef<StreamItem?>().apply { element = candidateStream },
        currentRequestState, playerState, isTvState, pendingLiveFallbackJobState, sourcesOpenState, indicatorState,
        indicatorTickState, replaceGenState, ioScopeState, replaceMutexState, repository, playerErrorState,
        mimeHealAttemptedState, streamsJobState, availableStreamsState, attemptedLiveSourceIdsState,
        attemptedVodSourceUrlsState, resumeOfferMsState, autoplayNextState, nextEpisodeSuggestionState,
        resolvedSubsState, settingsState, contextState, subsAttachedState, showControlsState, controlsTickState,
        activePlayerListenerGenerationState, errorListenerState, speedState, playerViewState,
    )()
}
