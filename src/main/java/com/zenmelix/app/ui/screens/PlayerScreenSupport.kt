package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackHeaders
import com.zenmelix.app.data.PlaybackHttp
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SegmentType
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.SkipSegment
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.screens.player.displayLanguage
import com.zenmelix.app.ui.screens.player.formatMs
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Shared helpers of the player screen: the player factory, the small state writers the screen's
// pieces use, seeking with its seek check, controls, volume boost, end-of-episode handling and
// feedback facts. The player screen's pieces (PlayerScreen*.kt, ReplaceStream*.kt, ApplyReplacedStream.kt,
// Zap*.kt, …) call these by the names below.

/** The screen's error listener, under the name some of its pieces use. */
internal typealias PlayerScreenErrorListener = PlayerErrorListener

// ---------------------------------------------------------------- state writers

internal fun setPlayerError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setMimeHealAttempted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAvailableStreams(state: MutableState<List<StreamItem>>, value: List<StreamItem>) { state.value = value }
internal fun setAttemptedLiveSourceIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setAttemptedVodSourceUrls(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setCurrentRequest(state: MutableState<PlaybackRequest>, value: PlaybackRequest) { state.value = value }
internal fun setResumeOfferMs(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun setAutoplayNext(state: MutableState<Video?>, value: Video?) { state.value = value }
internal fun setNextEpisodeSuggestion(state: MutableState<Video?>, value: Video?) { state.value = value }
internal fun setSubsAttached(state: MutableState<Pair<ExoPlayer, String>?>, value: Pair<ExoPlayer, String>?) { state.value = value }
internal fun setShowControls(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setControlsTick(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setPlayer(state: MutableState<ExoPlayer>, value: ExoPlayer) { state.value = value }
internal fun setStreamsLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setZapping(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSubSearchResults(state: MutableState<List<Subtitle>>, value: List<Subtitle>) { state.value = value }
internal fun setSubSearchError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSubSearchLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPlavioSubs(state: MutableState<List<Subtitle>>, value: List<Subtitle>) { state.value = value }
internal fun setPlavioAutoSub(state: MutableState<Subtitle?>, value: Subtitle?) { state.value = value }
internal fun setPlayerAddonLogos(state: MutableState<Map<String, String>>, logos: Map<String, String>) { state.value = logos }

/** The current request, read at the moment of the call. */
internal fun readRequest(currentRequest: MutableState<PlaybackRequest>): PlaybackRequest = currentRequest.value

/** How many times the PiP window was dismissed (see MainActivity.pipDismissedCount). */
internal fun readPipDismissCount(dismissCount: State<Long>): Long = dismissCount.value

internal fun isLocked(locked: MutableState<Boolean>): Boolean = locked.value


// ---------------------------------------------------------------- indicator and controls

/** Shows [value] in the centre overlay; the tick restarts its hide timer even for an equal value. */
internal fun pokeIndicator(indicator: MutableState<PlayerIndicator?>, indicatorTick: MutableIntState, value: PlayerIndicator) {
    indicator.value = value
    indicatorTick.intValue++
}

/**
 * A tap on the video: ignored while locked; cancels a running autoplay countdown; turns a shown
 * next-episode suggestion into the countdown; otherwise shows or hides the controls.
 */
internal fun toggleControls(
    locked: MutableState<Boolean>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    showControls: MutableState<Boolean>,
    controlsTick: MutableIntState,
) {
    if (locked.value) return
    if (autoplayNext.value != null) {
        autoplayNext.value = null
        controlsTick.intValue++
        return
    }
    nextEpisodeSuggestion.value?.let { suggestion ->
        nextEpisodeSuggestion.value = null
        autoplayNext.value = suggestion
        controlsTick.intValue++
        return
    }
    showControls.value = !showControls.value
    if (showControls.value) controlsTick.intValue++
}

/** Play/pause; resuming also drops a pending countdown or suggestion from the previous episode's end. */
internal fun togglePlay(autoplayNext: MutableState<Video?>, nextEpisodeSuggestion: MutableState<Video?>, player: MutableState<ExoPlayer>) {
    val p = player.value
    if (p.isPlaying || (p.playWhenReady && p.playbackState == Player.STATE_BUFFERING)) {
        p.pause()
    } else {
        autoplayNext.value = null
        nextEpisodeSuggestion.value = null
        if (p.playbackState == Player.STATE_ENDED) p.seekToDefaultPosition()
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        p.play()
    }
}

// ---------------------------------------------------------------- seeking

internal fun clearPendingSeekVerify(
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
) {
    pendingSeekVerifyTargetMs.longValue = -1L
    pendingSeekVerifyVideoId.value = null
    pendingSeekVerifyStreamUrl.value = null
}

/**
 * Seeks to [targetMs] unless the stream's host is known not to honour seeks (and force seek is
 * off). A far seek is remembered so the progress loop can check a moment later that the player
 * really got there; if not, the host is marked unseekable. Returns whether the seek was made.
 */
internal fun guardedSeekTo(
    settings: SettingsStore,
    player: MutableState<ExoPlayer>,
    currentRequest: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    sessionUnseekableHosts: MutableState<Set<String>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    pendingSeekVerifyAtMs: MutableLongState,
    targetMs: Long,
): Boolean {
    val req = currentRequest.value
    val p = player.value
    val host = streamHostOf(req.streamUrl)
    val forced = settings.forceSeekAnyStream
    if (!forced && host != null && (host in sessionUnseekableHosts.value || host in settings.unseekableHosts)) {
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("This source doesn't support seeking"))
        return false
    }
    if (!forced && !p.isCurrentMediaItemSeekable && p.playbackState != Player.STATE_IDLE && !req.isLive) {
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("This source doesn't support seeking"))
        return false
    }
    val dur = p.duration
    val target = if (dur > 0) targetMs.coerceIn(0L, dur) else targetMs.coerceAtLeast(0L)
    runCatching { p.seekTo(target) }
    // Only jumps far into the stream are checked: a short one always "lands" near its target.
    if (!req.isLive && host != null && target >= 35_000L) {
        pendingSeekVerifyTargetMs.longValue = target
        pendingSeekVerifyVideoId.value = req.videoId
        pendingSeekVerifyStreamUrl.value = req.streamUrl
        pendingSeekVerifyAtMs.longValue = System.currentTimeMillis()
    }
    return true
}

/**
 * Seeks by [deltaMs] from the current position and shows the offset ("+10s"/"−10s"). Seeking
 * cancels a pending autoplay countdown; seeking back also drops the next-episode suggestion.
 */
internal fun seekByWithFeedback(
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    player: MutableState<ExoPlayer>,
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    pendingSeekVerifyTargetMs: MutableLongState,
    pendingSeekVerifyVideoId: MutableState<String?>,
    pendingSeekVerifyStreamUrl: MutableState<String?>,
    sessionUnseekableHosts: MutableState<Set<String>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    pendingSeekVerifyAtMs: MutableLongState,
    deltaMs: Long,
) {
    if (deltaMs == 0L) return
    autoplayNext.value = null
    if (deltaMs < 0) nextEpisodeSuggestion.value = null
    val target = player.value.currentPosition + deltaMs
    val sought = guardedSeekTo(
        settings, player, currentRequest, pendingSeekVerifyTargetMs, pendingSeekVerifyVideoId,
        pendingSeekVerifyStreamUrl, sessionUnseekableHosts, indicator, indicatorTick, pendingSeekVerifyAtMs, target,
    )
    if (sought) {
        val seconds = kotlin.math.abs(deltaMs) / 1000
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Seek((if (deltaMs > 0) "+" else "−") + "${seconds}s"))
    }
}

// ---------------------------------------------------------------- volume

/** Volume as shown to the user: system volume in percent, plus the boost above 100 %. */
internal fun displayVolumePercent(audioManager: AudioManager, maxVolume: Int, volumeBoost: MutableFloatState): Int {
    val current = runCatching { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(0)
    val base = if (maxVolume > 0) (current * 100f / maxVolume).roundToInt() else 0
    return base + (volumeBoost.floatValue * 100f).roundToInt()
}

/**
 * Applies the boost above full system volume with a LoudnessEnhancer on the player's audio
 * session (up to +10 dB at a boost of 1.0); the enhancer is rebuilt when the session changes and
 * switched off at no boost.
 */
internal fun applyVolumeBoost(boostHolder: BoostHolder, player: MutableState<ExoPlayer>, volumeBoost: MutableFloatState) {
    val boost = volumeBoost.floatValue.coerceIn(0f, 1f)
    val session = runCatching { player.value.audioSessionId }.getOrDefault(C.AUDIO_SESSION_ID_UNSET)
    runCatching {
        if (boost <= 0f) {
            boostHolder.enhancer?.enabled = false
            return
        }
        if (session == C.AUDIO_SESSION_ID_UNSET) return
        if (boostHolder.enhancer == null || boostHolder.sessionId != session) {
            boostHolder.enhancer?.release()
            boostHolder.enhancer = LoudnessEnhancer(session)
            boostHolder.sessionId = session
        }
        boostHolder.enhancer?.apply {
            setTargetGain((boost * 1000f).roundToInt())
            enabled = true
        }
    }
}

/**
 * Wraps the screen's error listener for one player: each call takes a new generation, so the
 * listener left on a replaced player goes quiet.
 */
internal fun guardedPlayerListener(
    activePlayerListenerGeneration: AtomicInteger,
    disposed: AtomicBoolean,
    errorListener: Player.Listener,
): Player.Listener {
    val generation = activePlayerListenerGeneration.incrementAndGet()
    return GuardedPlayerListener(disposed, activePlayerListenerGeneration, generation, errorListener)
}

// ---------------------------------------------------------------- subtitles on the view

/** Applies the subtitle style from the settings to [view]; smaller text in picture-in-picture. */
internal fun applySubtitleStyle(settings: SettingsStore, inPip: State<Boolean>, view: PlayerView) {
    val subtitleView = view.subtitleView ?: return
    val typeface = if (settings.subtitleBold) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
    subtitleView.setStyle(
        CaptionStyleCompat(
            settings.subtitleTextColor,
            settings.subtitleBackgroundColor,
            android.graphics.Color.TRANSPARENT,
            settings.subtitleEdgeType,
            settings.subtitleEdgeColor,
            typeface,
        ),
    )
    val sp = settings.subtitleFontSizeSp.toFloat()
    subtitleView.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, if (inPip.value) sp * 0.55f else sp)
    // The bottom offset is in dp from the bottom edge; the view takes a fraction of its height.
    val heightPx = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
    val offsetPx = settings.subtitleBottomOffset * view.resources.displayMetrics.density
    subtitleView.setBottomPaddingFraction((offsetPx / heightPx).coerceIn(0f, 0.5f))
    subtitleView.setApplyEmbeddedStyles(false)
}

// ---------------------------------------------------------------- tracks

/** Selectable tracks of one type, labelled for the menus. */
internal fun trackOptions(player: ExoPlayer, type: Int): List<TrackOption> {
    val out = mutableListOf<TrackOption>()
    val groups: List<Tracks.Group> = runCatching { player.currentTracks.groups }.getOrDefault(emptyList())
    for (g in groups) {
        if (g.type != type) continue
        for (i in 0 until g.length) {
            if (!g.isTrackSupported(i, true)) continue
            val f = g.getTrackFormat(i)
            val lang = displayLanguage(f.language)
            val label = listOfNotNull(
                f.label?.takeIf { it.isNotBlank() } ?: lang ?: f.language?.uppercase(),
                if (type == C.TRACK_TYPE_AUDIO && f.channelCount > 0) when (f.channelCount) {
                    1 -> "Mono"
                    2 -> "Stereo"
                    6 -> "5.1"
                    8 -> "7.1"
                    else -> "${f.channelCount} ch"
                } else null,
            ).distinct().joinToString(" · ").ifBlank { "Track ${out.size + 1}" }
            out += TrackOption(g.mediaTrackGroup, i, label, g.isTrackSelected(i))
        }
    }
    return out
}

/**
 * A track's id as the app gave it: a subtitle's source URL. The player prefixes the ids of tracks
 * from merged sources with the source's index ("1:https://…"), which is dropped here.
 */
internal fun trackSourceId(formatId: String?): String? = formatId?.replaceFirst(Regex("^\\d+:"), "")

/** The id the subtitle panel keeps for a text track: its source URL, or a marker for embedded ones. */
internal fun panelTrackId(opt: TrackOption): String = trackSourceId(opt.group.getFormat(opt.trackIndex).id) ?: "built-in"

/** Selects [opt] among the text tracks (enabling subtitles). */
internal fun applySubtitleTrack(p: ExoPlayer, opt: TrackOption) {
    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(opt.group, listOf(opt.trackIndex)))
        .build()
}

// ---------------------------------------------------------------- episodes

/** The episode after the request's one, in season/episode order; null for movies and the last one. */
internal fun nextEpisodeOf(req: PlaybackRequest): Video? {
    if (req.isMovie || req.isLive || req.isTrailer) return null
    val sorted = req.episodes.sortedWith(compareBy({ it.season }, { it.episode }))
    val idx = sorted.indexOfFirst { it.id == req.videoId }.takeIf { it >= 0 }
        ?: sorted.indexOfFirst { it.season == req.season && it.episode == req.episode }
    return if (idx >= 0) sorted.getOrNull(idx + 1) else null
}

/**
 * Whether playback is in the episode's closing part: inside the outro or post-credits segment
 * when one is known, else the last two minutes (or the last 5 % of short videos).
 */
internal fun isAtEpisodeTail(
    currentRequest: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    skipSegments: MutableState<List<SkipSegment>>,
): Boolean {
    val req = currentRequest.value
    if (req.isLive || req.isTrailer) return false
    val p = playerState.value
    val dur = p.duration
    if (dur <= 0L || dur == C.TIME_UNSET) return false
    val pos = p.currentPosition
    if (p.playbackState == Player.STATE_ENDED) return true
    val outroStart = skipSegments.value
        .filter { it.type == SegmentType.OUTRO || it.type == SegmentType.POST_CREDITS }
        .minOfOrNull { it.startMs }
    if (outroStart != null && pos >= outroStart) return true
    val tail = minOf(120_000L, dur / 20)
    return pos >= dur - tail
}

/**
 * End of an episode: once per video, arms the next episode — the autoplay countdown when
 * auto-play next is on, otherwise the "next episode" suggestion — or, with the sleep timer set to
 * the end of the episode, pauses. Returns false when there is no next episode to offer.
 */
internal fun armNextEpisodeIfEnded(
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    endedHandledFor: MutableState<String?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    autoplayNext: MutableState<Video?>,
    sleepAtEpisodeEnd: MutableState<Boolean>,
    latestPlayer: State<ExoPlayer>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    autoplayArmedFor: MutableState<String?>,
): Boolean {
    val req = currentRequest.value
    if (endedHandledFor.value == req.videoId) return autoplayNext.value != null || nextEpisodeSuggestion.value != null
    endedHandledFor.value = req.videoId
    if (sleepAtEpisodeEnd.value) {
        sleepAtEpisodeEnd.value = false
        runCatching { latestPlayer.value.pause() }
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Sleep timer — playback paused"))
        return true
    }
    val next = nextEpisodeOf(req) ?: return false
    if (settings.autoPlayNext) {
        autoplayArmedFor.value = req.videoId
        autoplayNext.value = next
    } else {
        nextEpisodeSuggestion.value = next
    }
    return true
}

// ---------------------------------------------------------------- saving and leaving

/** Saves where the request's playback is (not for live or trailers), off the main thread. */
internal fun savePosition(
    latestPlayer: State<ExoPlayer>,
    latestRequest: State<PlaybackRequest>,
    ioScope: CoroutineScope,
    repository: StreamRepository,
    context: Context,
) {
    val req = latestRequest.value
    if (req.isLive || req.isTrailer || req.streamUrl.isBlank()) return
    val p = latestPlayer.value
    val pos = runCatching { p.currentPosition }.getOrDefault(0L)
    val dur = runCatching { p.duration }.getOrDefault(C.TIME_UNSET)
    // Nothing played yet: don't overwrite a saved position with 0.
    if (pos <= 0L) return
    ioScope.launch(NonCancellable) {
        runCatching { savePlaybackPosition(repository, req, pos, dur, context.applicationContext) }
    }
}

/** Cancels a live fallback search still running, so it can't replace the player afterwards. */
internal fun preemptPendingLiveFallback(liveFallbackGeneration: AtomicInteger, pendingLiveFallbackJob: MutableState<Job?>) {
    liveFallbackGeneration.incrementAndGet()
    pendingLiveFallbackJob.value?.cancel()
    pendingLiveFallbackJob.value = null
}

// ---------------------------------------------------------------- feedback facts

/** The title a feedback attempt is about: IMDb id with season/episode, else the video id. */
internal fun PlaybackRequest.feedbackTitleId(): String {
    val imdb = imdbId?.takeIf { it.isNotBlank() }
    return when {
        imdb != null && (season > 0 || episode > 0) -> "$imdb:$season:$episode"
        imdb != null -> imdb
        else -> videoId
    }
}

/** Media3's name of an error code, e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS". */
internal fun errorCodeName(errorCode: Int): String = PlaybackException.getErrorCodeName(errorCode)

private fun familyOfCodeName(name: String): FeedbackSupport.ErrorFamily = when {
    name.contains("BAD_HTTP_STATUS") -> FeedbackSupport.ErrorFamily.BAD_HTTP_STATUS
    name.contains("FILE_NOT_FOUND") -> FeedbackSupport.ErrorFamily.FILE_NOT_FOUND
    name.contains("NETWORK_CONNECTION_TIMEOUT") -> FeedbackSupport.ErrorFamily.NETWORK_TIMEOUT
    name.contains("NETWORK_CONNECTION_FAILED") -> FeedbackSupport.ErrorFamily.NETWORK_CONNECTION_FAILED
    name.contains("DECODER") || name.contains("DECODING") -> FeedbackSupport.ErrorFamily.DECODER
    name.contains("AUDIO_TRACK") -> FeedbackSupport.ErrorFamily.AUDIO_TRACK
    name.contains("PARSING") -> FeedbackSupport.ErrorFamily.PARSING
    else -> FeedbackSupport.ErrorFamily.OTHER
}

/**
 * Feedback facts from an error's code name and message: the family from the name, an HTTP status
 * when the message carries one ("Response code: 404"), a timeout when the message says so.
 */
internal fun FeedbackSupport.firstPlaybackError(errorCodeName: String, message: String?): FeedbackSupport.RawError {
    val family = familyOfCodeName(errorCodeName)
    val status = if (family == FeedbackSupport.ErrorFamily.BAD_HTTP_STATUS) {
        message?.let { Regex("""\b([1-5]\d\d)\b""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
    } else null
    val causes = buildSet {
        if (message?.contains("timeout", ignoreCase = true) == true || message?.contains("timed out", ignoreCase = true) == true) {
            add(FeedbackSupport.CauseKind.TIMEOUT)
        }
    }
    return FeedbackSupport.RawError(family, status, causes)
}

/** Shared pieces of the player screen, under the names its recovery and timer code use. */
internal object PlayerScreenFeatureSupport {
    fun pokeIndicator(indicator: MutableState<PlayerIndicator?>, indicatorTick: MutableIntState, value: PlayerIndicator) =
        com.zenmelix.app.ui.screens.pokeIndicator(indicator, indicatorTick, value)

    fun guardedPlayerListener(
        activePlayerListenerGeneration: AtomicInteger,
        disposed: AtomicBoolean,
        errorListener: Player.Listener,
    ): Player.Listener = com.zenmelix.app.ui.screens.guardedPlayerListener(activePlayerListenerGeneration, disposed, errorListener)

    fun applySubtitleStyle(settings: SettingsStore, inPip: State<Boolean>, view: PlayerView) =
        com.zenmelix.app.ui.screens.applySubtitleStyle(settings, inPip, view)

    /** Feedback facts of a playback error, with the cause chain's timeout/DNS/connect/TLS kinds. */
    fun feedbackErrorFacts(error: PlaybackException): FeedbackSupport.RawError {
        val family = familyOfCodeName(error.errorCodeName)
        var status: Int? = null
        val causes = mutableSetOf<FeedbackSupport.CauseKind>()
        generateSequence<Throwable>(error) { it.cause }.forEach { t ->
            when (t) {
                is HttpDataSource.InvalidResponseCodeException -> status = t.responseCode
                is SocketTimeoutException -> causes += FeedbackSupport.CauseKind.TIMEOUT
                is UnknownHostException -> causes += FeedbackSupport.CauseKind.DNS
                is ConnectException -> causes += FeedbackSupport.CauseKind.CONNECT
                is SSLException -> causes += FeedbackSupport.CauseKind.SSL
            }
        }
        return FeedbackSupport.RawError(family, status, causes)
    }
}

// ---------------------------------------------------------------- sources

/** A stream for the request's own URL, for comparing it with the source list. */
internal fun PlaybackRequest.asStreamItem(): StreamItem =
    streams.firstOrNull { it.url == streamUrl }
        ?: StreamItem(url = streamUrl, sourceName = sourceName, sourceId = sourceId, headers = headers, mimeType = mimeType)

/** Applies one update of the background source refresh (see [RefreshStreamsCollector]). */
internal suspend fun refreshStreamsBackgroundCollectUpdate(
    update: StreamResult,
    type: String,
    videoId: String,
    liveChannel: TvChannelRef?,
    disposed: AtomicBoolean,
    requestAtStart: PlaybackRequest,
    isTv: Boolean,
    currentRequest: MutableState<PlaybackRequest>,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    hasStartedPlayback: MutableState<Boolean>,
    sourcesOpen: MutableState<Boolean>,
) {
    RefreshStreamsCollector(
        disposed, type, videoId, liveChannel, requestAtStart, isTv, currentRequest,
        availableStreams, hiddenIncompatibleCount, hasStartedPlayback, sourcesOpen,
    ).emit(update)
}

/**
 * Starts (or restarts) the background source refresh for [type]/[videoId] in [ioScope]; the job
 * ends by itself once playback runs and the source list is closed.
 */
internal fun refreshStreamsBackground(
    ioScope: CoroutineScope,
    streamsJobState: MutableState<Job?>,
    currentRequestState: MutableState<PlaybackRequest>,
    repository: StreamRepository,
    streamsLoadingState: MutableState<Boolean>,
    disposed: AtomicBoolean,
    isTv: Boolean,
    availableStreamsState: MutableState<List<StreamItem>>,
    hiddenIncompatibleCountState: MutableState<Int>,
    hasStartedPlaybackState: MutableState<Boolean>,
    sourcesOpenState: MutableState<Boolean>,
    type: String,
    videoId: String,
) {
    streamsJobState.value?.cancel()
    val requestAtStart = currentRequestState.value
    streamsJobState.value = ioScope.launch {
        try {
            refreshStreamsBackground(
                requestAtStart.liveChannel, repository, type, videoId, streamsLoadingState, disposed,
                requestAtStart, isTv, currentRequestState, availableStreamsState,
                hiddenIncompatibleCountState, hasStartedPlaybackState, sourcesOpenState,
            )
        } catch (_: StopStreamRefresh) {
            // Settled: playback runs and nobody is looking at the list.
        }
    }
}

/** The stream the automatic pick settles on, as a ready request (see [awaitPendingAutoPick]). */
internal suspend fun resolvePendingAutoPick(
    request: PlaybackRequest,
    settings: SettingsStore,
    repository: StreamRepository,
    isTv: Boolean,
    disposed: AtomicBoolean,
): PlaybackRequest? {
    val pick = com.zenmelix.app.ui.screens.player.awaitPendingAutoPick(
        initialStreams = request.streams,
        initialSubtitles = request.subtitles,
        openCollect = {
            val channel = request.liveChannel
            if (channel != null) repository.liveStreamResultsFlow(channel) else repository.streamResultsFlow(request.type, request.videoId)
        },
        pickWinner = { playable ->
            withContext(Dispatchers.Default) {
                com.zenmelix.app.ui.components.pickAutoplayStream(playable, settings)
            }
        },
        isDisposed = { disposed.get() },
    ) ?: return null
    val s = pick.stream
    return request.copy(
        streamUrl = s.url,
        streamLabel = com.zenmelix.app.data.streamQualityLabel(s),
        sourceName = s.sourceName,
        sourceId = s.sourceId,
        streamTitle = s.title ?: s.name,
        headers = s.headers,
        mimeType = s.mimeType,
        streams = pick.streams,
        subtitles = (request.subtitles + pick.subtitles).distinctBy { it.url },
    )
}
