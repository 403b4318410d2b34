/*
 * Forwards each emitted map's logoKey entry to the wrapped collector.
 */
package com.zenmelix.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

class LogoFlowCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val logoKey: String,
) : FlowCollector<Any?> {
    /**
     * A value that is not a Map throws ClassCastException at the cast.
     */
    override suspend fun emit(value: Any?) =
        collector.emit((value as Map<*, *>)[logoKey])
}
