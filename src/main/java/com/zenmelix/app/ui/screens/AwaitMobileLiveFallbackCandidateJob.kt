/*
 * Looks up a fallback stream for a live channel, waiting at most 20 seconds, then hands whatever
 * was found to the apply step on the main dispatcher. Both calls receive the same start-time
 * request, player, generation and disposed flag. The lookup gets only the state it reads for
 * candidates, while the apply step gets the wider set of player, UI, subtitle and job state it may
 * update. The apply step runs after a normal return, a timeout or a failed lookup; cancellation is
 * rethrown and skips it.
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
import com.zenmelix.app.data.TvChannelRef
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

/**
 * Must be called from a coroutine. The lookup runs on the caller's dispatcher, and only the apply
 * step is moved to the main dispatcher.
 */
internal suspend fun awaitMobileLiveFallbackCandidateJob(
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
    isTvState: Boolean,
    pendingLiveFallbackJobState: MutableState<Job?>,
    sourcesOpenState: MutableState<Boolean>,
    indicatorState: MutableState<PlayerIndicator?>,
    indicatorTickState: MutableIntState,
    replaceGenState: AtomicInteger,
    ioScopeState: CoroutineScope,
    replaceMutexState: Mutex,
    playerErrorState: MutableState<String?>,
    mimeHealAttemptedState: MutableState<Boolean>,
    streamsJobState: MutableState<Job?>,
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
    errorListenerState: androidx.media3.common.Player.Listener,
    speedState: MutableFloatState,
    playerViewState: MutableState<PlayerView?>,
) {
    // Stays null unless the lookup returns within the time limit, so a timeout or a thrown lookup
    // error reaches the apply step as null.
    var candidateStream: StreamItem? = null
    try {
        // The limit is 20_000 ms. On expiry withTimeoutOrNull cancels the block and returns null
        // instead of throwing. Its return value is ignored because the result travels in
        // candidateStream.
        withTimeoutOrNull(20_000) {
            // The assignment happens only when the lookup returns, so a null result from the
            // lookup itself is also passed on as null.
            candidateStream = adHocv2MobileLiveFallbackStreamCompat(
                liveChannel = liveChannel,
                repository = repository,
                requestAtStart = requestAtStart,
                disposed = disposed,
                liveFallbackGeneration = liveFallbackGeneration,
                generation = generation,
                playerAtStart = playerAtStart,
                current = current,
                currentRequestState = currentRequestState,
                playerState = playerState,
                availableStreamsState = availableStreamsState,
                attemptedLiveSourceIdsState = attemptedLiveSourceIdsState,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling this coroutine is not swallowed by the generic catch below,
        // which would otherwise go on to apply a candidate for a cancelled job. On the JVM,
        // coroutine cancellation exceptions are java.util.concurrent.CancellationException, so
        // this catch sees them.
        throw e
    } catch (e: Exception) {
        // Lookup errors are swallowed; the candidate is applied as it stands.
    }

    // Switches to the main dispatcher for the apply step, so its state writes and player work
    // happen there whatever thread the lookup ran on.
    withContext(Dispatchers.Main) {
        // Receives the same disposed flag, generation, request and player snapshot that the lookup
        // started with, so both steps work from one set of start-time values.
        applyMobileLiveFallbackCandidate(
            disposed = disposed,
            liveFallbackGeneration = liveFallbackGeneration,
            generation = generation,
            requestAtStart = requestAtStart,
            playerAtStart = playerAtStart,
            candidateStream = candidateStream,
            currentRequestState = currentRequestState,
            playerState = playerState,
            isTvState = isTvState,
            pendingLiveFallbackJobState = pendingLiveFallbackJobState,
            sourcesOpenState = sourcesOpenState,
            indicatorState = indicatorState,
            indicatorTickState = indicatorTickState,
            replaceGenState = replaceGenState,
            ioScopeState = ioScopeState,
            replaceMutexState = replaceMutexState,
            repository = repository,
            playerErrorState = playerErrorState,
            mimeHealAttemptedState = mimeHealAttemptedState,
            streamsJobState = streamsJobState,
            availableStreamsState = availableStreamsState,
            attemptedLiveSourceIdsState = attemptedLiveSourceIdsState,
            attemptedVodSourceUrlsState = attemptedVodSourceUrlsState,
            resumeOfferMsState = resumeOfferMsState,
            autoplayNextState = autoplayNextState,
            nextEpisodeSuggestionState = nextEpisodeSuggestionState,
            resolvedSubsState = resolvedSubsState,
            settingsState = settingsState,
            contextState = contextState,
            subsAttachedState = subsAttachedState,
            showControlsState = showControlsState,
            controlsTickState = controlsTickState,
            activePlayerListenerGenerationState = activePlayerListenerGenerationState,
            errorListenerState = errorListenerState,
            speedState = speedState,
            playerViewState = playerViewState,
        )
    }
}
