package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Background stream list watcher: collects stream results for the live channel or the
 * VOD item and feeds each update into the player state. The loading flag is cleared on
 * the main thread when collection ends, even if it fails or is cancelled.
 */
internal suspend fun refreshStreamsBackground(
    liveChannel: TvChannelRef?,
    repository: StreamRepository,
    type: String,
    videoId: String,
    streamsLoading: MutableState<Boolean>,
    disposed: AtomicBoolean,
    requestAtStart: PlaybackRequest,
    isTv: Boolean,
    currentRequest: MutableState<PlaybackRequest>,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    hasStartedPlayback: MutableState<Boolean>,
    sourcesOpen: MutableState<Boolean>,
) {
    // Raised before the try so that the finally block, which always clears it, pairs with this
    // call even if building the flow throws.
    setStreamsLoading(streamsLoading, true)
    try {
        // A live channel takes precedence; type and videoId are then only passed on to each
        // update.
        val flow =
            if (liveChannel != null) {
                repository.liveStreamResultsFlow(liveChannel)
            } else {
                repository.streamResultsFlow(type, videoId)
            }
        flow.collect { update ->
            refreshStreamsBackgroundCollectUpdate(
                update = update,
                type = type,
                videoId = videoId,
                liveChannel = liveChannel,
                disposed = disposed,
                requestAtStart = requestAtStart,
                isTv = isTv,
                currentRequest = currentRequest,
                availableStreams = availableStreams,
                hiddenIncompatibleCount = hiddenIncompatibleCount,
                hasStartedPlayback = hasStartedPlayback,
                sourcesOpen = sourcesOpen,
            )
        }
    } finally {
        // NonCancellable lets this reset run even after the collecting coroutine was cancelled;
        // Main because the flag is Compose state read by the UI.
        withContext(Dispatchers.Main + NonCancellable) {
            setStreamsLoading(streamsLoading, false)
        }
    }
}
