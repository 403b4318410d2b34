/*
 * Adapts an upstream flow of playback rows so each collection routes every emitted list through
 * StreamRepositoryDedupeCollector, keeping emission order but deduplicating each list.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreamRepositoryDedupeFlow(
    private val upstream: Flow<List<PlaybackState>>,
    private val repository: StreamRepository,
) : Flow<List<PlaybackState>> {
    override suspend fun collect(collector: FlowCollector<List<PlaybackState>>) {
        upstream.collect(StreamRepositoryDedupeCollector(collector, repository))
    }
}
