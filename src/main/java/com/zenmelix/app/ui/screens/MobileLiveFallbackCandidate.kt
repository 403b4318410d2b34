/*
 * Handles one fetched stream result during live fallback and returns the next source to try. It
 * first rejects results made stale by disposal, a newer generation, or a changed request or
 * player. It then keeps the playable live URLs, merges them into the shared stream list, and
 * records the chosen candidate as attempted.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.LivePlaybackPolicy
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.ui.screens.player.mergePlayerSourceSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun mobileLiveFallbackCandidate(
    disposed: AtomicBoolean,
    liveFallbackGeneration: AtomicInteger,
    generation: Int,
    requestAtStart: PlaybackRequest,
    playerAtStart: ExoPlayer,
    result: StreamResult,
    current: StreamItem,
    currentRequest: MutableState<PlaybackRequest>,
    player: MutableState<ExoPlayer>,
    availableStreams: MutableState<List<StreamItem>>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
): StreamItem? {
    // Ignore results that arrive after the screen, request or player has changed.
    if (
        disposed.get() ||
        liveFallbackGeneration.get() != generation ||
        currentRequest.value != requestAtStart ||
        player.value !== playerAtStart
    ) return null

    val fetched = result.streams.filter { stream -> isPlayableLiveStreamUrl(stream.url) }
    // Returning here leaves both availableStreams and the attempted set untouched.
    if (fetched.isEmpty()) return null

    val merged = mergePlayerSourceSet(availableStreams.value, fetched, includeHeadersInIdentity = true)
    // Assigning only when the merge changed something avoids writing an equal list into Compose
    // state.
    if (merged != availableStreams.value) {
        availableStreams.value = merged
    }

    // The attempted set excludes sources already tried, so repeated fallbacks move through the
    // merged list instead of looping.
    val next = LivePlaybackPolicy.nextUntriedCandidate(merged, current, attemptedLiveSourceIds.value)
    if (next != null) {
        // The identity is recorded as soon as the candidate is picked, so later calls skip it even
        // if it then fails.
        attemptedLiveSourceIds.value =
            attemptedLiveSourceIds.value + LivePlaybackPolicy.candidateIdentity(next)
    }
    return next
}
