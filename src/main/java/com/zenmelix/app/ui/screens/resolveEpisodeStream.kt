package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlin.jvm.internal.Ref

/**
 * Resolves the episode's stream from the streamResultsFlow, waiting specifically for the same
 * provider that resolved the previous stream. Collects until a playable stream from that provider
 * appears, then returns its result; returns null if none appears. Meanwhile every result with a
 * playable stream is recorded in [latestResult], so the caller can fall back to it.
 */
suspend fun resolveEpisodeStream(
    repository: StreamRepository,
    type: String,
    video: Video,
    latestResult: Ref.ObjectRef<StreamResult?>,
    prevSource: String?,
): StreamResult? {
    // onEach runs before the predicate, so a matching result is also stored. firstOrNull stops at
    // the first match; with a null prevSource nothing matches and the whole flow is collected.
    return repository.streamResultsFlow(type, video.id)
        .onEach { result ->
            if (result.streams.any { isPlayableLiveStreamUrl(it.url) }) {
                // Overwritten each time, so the last playable result wins.
                latestResult.element = result
            }
        }
        .firstOrNull { result ->
            prevSource != null && result.streams.any { stream ->
                isPlayableLiveStreamUrl(stream.url) && (stream.sourceName ?: stream.name) == prevSource
            }
        }
}
