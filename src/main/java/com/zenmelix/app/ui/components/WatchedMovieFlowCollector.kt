/*
 * Turns each emitted set into a Boolean telling the wrapped collector whether the set holds
 * watchedMovieKey.
 */
package com.zenmelix.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

class WatchedMovieFlowCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val watchedMovieKey: String,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) =
        collector.emit((value as Set<*>).contains(watchedMovieKey))
}
