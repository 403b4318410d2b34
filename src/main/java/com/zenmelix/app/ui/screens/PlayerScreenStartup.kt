/*
 * Starts playback for the player screen. A non-live, non-trailer request with no URL first gets an
 * auto-picked stream and a fresh ExoPlayer. Startup then waits briefly for subtitles and prepares
 * the player around a saved-position lookup. For resumed VOD without a stream list, it tries to
 * fetch fresh streams and switch to a matching one on a rebuilt player. It then seeks and prepares
 * again where needed, and picks between a resume offer, autoplay or a paused player with controls
 * shown, sharing all results through the passed-in Compose states.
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
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.data.streamQualityLabel
import com.zenmelix.app.ui.screens.player.preparePlayerBeforeSavedPositionLookup
import com.zenmelix.app.ui.screens.player.seekToPlaybackStart
import com.zenmelix.app.ui.screens.player.subtitleIdentity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun playerScreenStartup(
    initialRequest: PlaybackRequest,
    disposed: AtomicBoolean,
    repository: StreamRepository,
    isTv: Boolean,
    settings: SettingsStore,
    playerErrorState: MutableState<String?>,
    initialPrepareDoneState: MutableState<Boolean>,
    playerState: MutableState<ExoPlayer>,
    playerViewState: MutableState<PlayerView?>,
    context: Context,
    activePlayerListenerGeneration: AtomicInteger,
    errorListener: Player.Listener,
    currentRequestState: MutableState<PlaybackRequest>,
    initialSubsSignal: CompletableDeferred<Unit>,
    resolvedSubsState: MutableState<List<com.zenmelix.app.data.ResolvedSubtitle>>,
    subsAttachedState: MutableState<Pair<ExoPlayer, String>?>,
    trackTickState: MutableIntState,
    availableStreamsState: MutableState<List<StreamItem>>,
    hiddenIncompatibleCountState: MutableState<Int>,
    ioScope: CoroutineScope,
    streamsJobState: MutableState<Job?>,
    streamsLoadingState: MutableState<Boolean>,
    hasStartedPlaybackState: MutableState<Boolean>,
    sourcesOpenState: MutableState<Boolean>,
    speedState: MutableFloatState,
    mimeHealAttemptedState: MutableState<Boolean>,
    resumeOfferMsState: MutableState<Long?>,
    showControlsState: MutableState<Boolean>,
) {
    var request = initialRequest
    var autoPickedInitially = false
    // Only a blank-URL request that is neither live nor a trailer is auto-picked; live and trailer
    // requests keep whatever URL they carry.
    if (request.streamUrl.isBlank() && !request.isLive && !request.isTrailer) {
        val pending = resolvePendingAutoPick(
            request = request,
            settings = settings,
            repository = repository,
            isTv = isTv,
            disposed = disposed
        )
        // A null pick shows "No stream available" unless the screen was disposed. In both cases
        // initialPrepareDoneState is set, so the UI stops waiting for startup.
        if (pending == null || disposed.get()) {
            if (!disposed.get()) playerErrorState.value = "No stream available"
            initialPrepareDoneState.value = true
            return
        }
        val previousExo = playerState.value
        // The view is detached before the old player is released, so it never points at a released
        // instance. The replacement gets a listener wrapped with the generation counter and
        // disposed flag.
        playerViewState.value?.player = null
        previousExo.release()
        playerState.value = buildExo(settings, context, isTv, pending).also {
            it.addListener(guardedPlayerListener(activePlayerListenerGeneration, disposed, errorListener))
        }
        currentRequestState.value = pending
        repository.pendingPlayback = pending
        request = pending
        if (disposed.get()) return
        // This flag stops the saved-position stream refetch below from running for a request that
        // was just auto-picked.
        autoPickedInitially = true
    }
    val exo = playerState.value
    val requestIsLocal = request.streamUrl.startsWith("file:", ignoreCase = true) ||
        request.streamUrl.startsWith("content:", ignoreCase = true)
    // Known streams, live playback or a local file: or content: URL count as immediate. When this
    // is false, the player is always prepared again after seeking.
    val hasImmediateStreams = request.streams.isNotEmpty() || request.isLive || requestIsLocal
    if (request.subtitles.isNotEmpty() && !request.isLive && !requestIsLocal) {
        // Waits at most 1.5 s for subtitles. On timeout, startup goes on with whatever
        // resolvedSubsState holds, which may be empty.
        withTimeoutOrNull(1500L) { initialSubsSignal.await() }
    }
    if (resolvedSubsState.value.isNotEmpty() && !disposed.get()) {
        applySubtitleItem(
            currentRequestState,
            playerState,
            isTv,
            settings,
            context,
            subsAttachedState,
            trackTickState,
            resolvedSubsState.value
        )
    }
    val prepareExo: () -> Unit = {
        exo.playWhenReady = false
        exo.prepare()
    }
    val savedPos = preparePlayerBeforeSavedPositionLookup(
        prepareExo = prepareExo,
        getSavedPosition = {
            if (request.isLive && !isTv) {
                0L
            } else {
                repository.getSavedPositionFor(
                    request.imdbId.orEmpty(),
                    request.season,
                    request.episode,
                    request.videoId,
                    request.streamUrl
                )
            }
        },
        hasImmediateStreams = hasImmediateStreams
    )
    // Any positive saved position offers a resume, unless a fresh stream replaces the URL below.
    var offerResume = savedPos > 0L
    // Re-resolve streams for resumed VOD that was started from a direct URL without a stream list.
    val shouldTryFreshStreams = savedPos > 0L && request.streams.isEmpty() && !request.isLive && !requestIsLocal && !autoPickedInitially && !disposed.get()
    var pendingRequest = request
    if (shouldTryFreshStreams) {
        // The fetch is capped at 6 s. A timeout gives null, which leads to the background refresh
        // branch.
        val refreshedResult = withTimeoutOrNull(6000L) {
            repository.fetchMovieStreams(pendingRequest.type, pendingRequest.videoId)
        }
        val freshStreamsList = refreshedResult?.streams.orEmpty()
        val playableFresh = freshStreamsList
            .filter { isPlayableLiveStreamUrl(it.url) }
        val row = repository.playbackRowFor(
            pendingRequest.imdbId,
            pendingRequest.season,
            pendingRequest.episode,
            pendingRequest.videoId
        )
        // The stream matching the saved playback row is preferred. With no row or no match, the
        // first playable fresh stream is used; with no playable streams, playable is null.
        val playable = (row?.let { repository.matchResumeStream(it, playableFresh) }
            ?: playableFresh.firstOrNull())
        // The switch needs a completed fetch, a playable stream and a live screen. The resume
        // offer is then dropped, but savedPos is still used for the seek below.
        if (refreshedResult != null && playable != null && !disposed.get()) {
            // The full fetched list is shown, including entries that failed the playable filter,
            // and the hidden count is reset to 0.
            availableStreamsState.value = freshStreamsList
            hiddenIncompatibleCountState.value = 0
            pendingRequest = pendingRequest.copy(
                streamUrl = playable.url,
                streamLabel = streamQualityLabel(playable),
                sourceName = playable.sourceName,
                sourceId = playable.sourceId,
                streamTitle = playable.title ?: playable.name,
                headers = playable.headers,
                subtitles = refreshedResult.subtitles,
                streams = refreshedResult.streams,
                mimeType = playable.mimeType
            )
            repository.pendingPlayback = pendingRequest
            offerResume = false
        } else {
            // Otherwise the original URL is kept and streams load in the background without
            // delaying startup.
            refreshStreamsBackground(
                ioScope = ioScope,
                streamsJobState = streamsJobState,
                currentRequestState = currentRequestState,
                repository = repository,
                streamsLoadingState = streamsLoadingState,
                disposed = disposed,
                isTv = isTv,
                availableStreamsState = availableStreamsState,
                hiddenIncompatibleCountState = hiddenIncompatibleCountState,
                hasStartedPlaybackState = hasStartedPlaybackState,
                sourcesOpenState = sourcesOpenState,
                type = pendingRequest.type,
                videoId = pendingRequest.videoId
            )
        }
    }
    if (disposed.get()) return
    var urlChanged = false
    // A reference comparison: pendingRequest differs from request only when the copy above ran.
    if (pendingRequest !== request) {
        val replaced = playerState.value
        playerViewState.value?.player = null
        replaced.release()
        playerState.value = buildExo(settings, context, isTv, pendingRequest, resolvedSubsState.value).also {
            it.addListener(guardedPlayerListener(activePlayerListenerGeneration, disposed, errorListener))
            // The resolved subtitles are passed to buildExo, so they are recorded as already
            // attached to this player by their identity.
            subsAttachedState.value = if (resolvedSubsState.value.isNotEmpty()) {
                it to subtitleIdentity(resolvedSubsState.value)
            } else {
                null
            }
            // The user's chosen speed carries over to the rebuilt player.
            it.setPlaybackSpeed(speedState.value)
        }
        // The MIME flag is reset because the player now plays a different URL.
        mimeHealAttemptedState.value = false
        currentRequestState.value = pendingRequest
        urlChanged = true
    }
    val activePlayer = playerState.value
    // seekToPlaybackStart takes the live-on-non-TV flag and savedPos, and chooses between seeking
    // to a position and the default position.
    seekToPlaybackStart(
        pendingRequest.isLive && !isTv,
        savedPos,
        { positionMs -> activePlayer.seekTo(positionMs) },
        { activePlayer.seekToDefaultPosition() }
    )
    // Reprepare only after positioning the new media item; a player already prepared before the
    // saved-position lookup is not prepared again.
    if (urlChanged || !hasImmediateStreams) activePlayer.prepare()
    // With a resume offer the player stays paused. The saved millisecond position is exposed and
    // controls are shown so the user can choose.
    if (offerResume) {
        activePlayer.playWhenReady = false
        resumeOfferMsState.value = savedPos
        showControlsState.value = true
    } else if (settings.autoplay) {
        activePlayer.playWhenReady = true
    } else {
        activePlayer.playWhenReady = false
        showControlsState.value = true
    }
    // Marks startup complete on the normal path. Disposed early returns above leave this flag
    // unset.
    initialPrepareDoneState.value = true
}
