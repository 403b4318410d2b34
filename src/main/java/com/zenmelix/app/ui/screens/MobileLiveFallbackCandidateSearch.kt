/*
 * Takes the first stream result that a match predicate accepts. Results come from the live-channel
 * flow when a channel is set, and otherwise from the starting request's type and video id. The
 * predicate object is built here from the same selection holder, disposal flag, generation counter
 * and Compose state that the class receives, so the search and the predicate share them.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.firstOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * generation, requestAtStart and playerAtStart are fixed when the search is built, while the other
 * state holders are shared and live; all of them pass unchanged into the predicate.
 */
internal class MobileLiveFallbackCandidateSearch(
    private val liveChannel: TvChannelRef?,
    private val repository: StreamRepository,
    private val requestAtStart: PlaybackRequest,
    private val selected: Ref.ObjectRef<StreamItem?>,
    private val disposed: AtomicBoolean,
    private val liveFallbackGeneration: AtomicInteger,
    private val generation: Int,
    private val playerAtStart: ExoPlayer,
    private val current: StreamItem,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val player: MutableState<ExoPlayer>,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
) {
    // Scans the live channel's results, or the request's stream results, for the first usable candidate.
    suspend fun run(): StreamResult? {
        // A non-null liveChannel takes priority, and requestAtStart is used rather than
        // currentRequest, so the source stays tied to the request the search began with.
        return (if (liveChannel != null) {
            repository.liveStreamResultsFlow(liveChannel) }
            else {
            // firstOrNull with a predicate stops collecting at the first accepted result; an empty
            // flow, or one that completes with nothing accepted, yields null.
            repository.streamResultsFlow(requestAtStart.type, requestAtStart.videoId) }).firstOrNull(
                MobileLiveFallbackCandidateMatch(selected, disposed, liveFallbackGeneration, generation, requestAtStart, playerAtStart, current, currentRequest, player, availableStreams, attemptedLiveSourceIds),
            )
    }
}
