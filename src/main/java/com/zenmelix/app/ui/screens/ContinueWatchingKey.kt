/*
 * Produces the lazy-list key for an index by passing that index and its item to the supplied key
 * function.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.PlaybackState

internal class ContinueWatchingKey(
    private val key: (Int, PlaybackState) -> Any,
    private val items: List<PlaybackState>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
