/*
 * Forwards each emitted map's posterKey entry to the wrapped collector.
 */
package com.zenmelix.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

class CwPosterFlowCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val posterKey: String,
) : FlowCollector<Any?> {
    /**
     * A missing key forwards null.
     */
    override suspend fun emit(value: Any?) =
        collector.emit((value as Map<*, *>)[posterKey])
}
