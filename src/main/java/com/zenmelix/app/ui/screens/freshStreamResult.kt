package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.isPlayableLiveStreamUrl

import kotlinx.coroutines.flow.firstOrNull

// Returns the first stream result that contains at least one playable live stream URL, or null.
suspend fun freshStreamResult(repository: StreamRepository, req: PlaybackRequest): StreamResult? {
    // Stops collecting at the first result with a playable live URL; returns null if the flow ends
    // first.
    val result = repository.streamResultsFlow(
        req.type, req.videoId,
    ).firstOrNull { it.streams.any { v -> isPlayableLiveStreamUrl(v.url) } }
    return result
}
