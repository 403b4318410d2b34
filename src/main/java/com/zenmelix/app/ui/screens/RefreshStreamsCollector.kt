/*
 * Collects refreshed stream results and applies each non-empty one to the player state on the main
 * dispatcher through applyRefreshedStreams. The request details it applies are the ones captured
 * when the refresh started. After each applied result, it ends collection by throwing
 * StopStreamRefresh once playback has started and the source list is closed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.TvChannelRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshStreamsCollector(
    private val disposed: java.util.concurrent.atomic.AtomicBoolean,
    private val type: String,
    private val videoId: String,
    private val liveChannel: TvChannelRef?,
    private val requestAtStart: PlaybackRequest,
    private val isTv: Boolean,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val hiddenIncompatibleCount: MutableState<Int>,
    private val hasStartedPlayback: MutableState<Boolean>,
    private val sourcesOpen: MutableState<Boolean>,
) : FlowCollector<StreamResult> {
    /**
     * An empty result returns early, so it neither touches state nor reaches the stop check.
     */
    override suspend fun emit(result: StreamResult) {
        if (result.streams.isEmpty()) return
        // The shared Compose state is only written from the main dispatcher.
        withContext(Dispatchers.Main) {
            applyRefreshedStreams(
                disposed = disposed,
                type = type,
                videoId = videoId,
                liveChannel = liveChannel,
                requestAtStart = requestAtStart,
                result = result,
                isTv = isTv,
                currentRequest = currentRequest,
                availableStreams = availableStreams,
                hiddenIncompatibleCount = hiddenIncompatibleCount,
            )
        }
        // Once playback runs and the source list is closed, further refreshes are not needed.
        if (hasStartedPlayback.value && !sourcesOpen.value) {
            // Throwing from emit aborts the upstream flow, and the exception propagates to the
            // caller of collect.
            throw StopStreamRefresh()
        }
    }
}
