/*
 * Picks a live fallback candidate on the main dispatcher and hands the result back in two ways: it
 * stores the result in the shared selected reference and returns a Boolean. The switch to the main
 * dispatcher keeps the staleness checks and Compose state writes in mobileLiveFallbackCandidate on
 * one thread.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectMobileLiveFallbackCandidate(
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
    result: StreamResult,
): Boolean {
    // Each call overwrites selected, so a stale result or an empty one resets any earlier pick to
    // null.
    selected.element = withContext(Dispatchers.Main) {
        mobileLiveFallbackCandidate(
            disposed = disposed,
            liveFallbackGeneration = liveFallbackGeneration,
            generation = generation,
            requestAtStart = requestAtStart,
            playerAtStart = playerAtStart,
            result = result,
            current = current,
            currentRequest = currentRequest,
            player = player,
            availableStreams = availableStreams,
            attemptedLiveSourceIds = attemptedLiveSourceIds,
        )
    }
    // Returns true exactly when a candidate was chosen and stored in selected.
    return selected.element != null
}
