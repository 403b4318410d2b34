/*
 * Resolves streams for a saved playback entry by its video id, collecting the whole repository
 * flow and keeping the latest result with a playable live URL.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.isPlayableLiveStreamUrl

internal suspend fun resolveResumeStream(
        repository: StreamRepository,
        type: String,
        item: PlaybackState
): StreamResult? {
    var resolved: StreamResult? = null
    repository
            .streamResultsFlow(
                    type = type,
                    videoId = item.videoId
            )
            .collect { result ->
                // Garde le dernier résultat proposant au moins un flux en direct lisible.
                if (result.streams.any { stream -> isPlayableLiveStreamUrl(stream.url) }) {
                    resolved = result
                }
            }
    // Null if no emission held such a URL; reached only after the flow completes.
    return resolved
}
