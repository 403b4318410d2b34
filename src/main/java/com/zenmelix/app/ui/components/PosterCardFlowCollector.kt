/*
 * Forwards the entry keyed by the meta's id in each emitted map to the wrapped collector.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.MetaPreview
import kotlinx.coroutines.flow.FlowCollector

class PosterCardFlowCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val meta: MetaPreview,
) : FlowCollector<Any?> {
    /**
     * An id absent from the map forwards null.
     */
    override suspend fun emit(value: Any?) =
        collector.emit((value as Map<*, *>)[meta.id])
}
