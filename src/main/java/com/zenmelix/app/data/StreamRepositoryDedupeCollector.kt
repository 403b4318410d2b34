/*
 * Wraps a flow collector so each list of playback rows passes through the repository's
 * dedupePlaybackRows before the downstream collector receives it.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class StreamRepositoryDedupeCollector(
    private val downstream: FlowCollector<List<PlaybackState>>,
    private val repository: StreamRepository,
) : FlowCollector<List<PlaybackState>> {
    override suspend fun emit(value: List<PlaybackState>) {
        downstream.emit(repository.dedupePlaybackRows(value))
    }
}
