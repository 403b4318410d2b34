/*
 * Adapts a key function taking index and stream into a lookup by index alone, reading each stream
 * from a fixed list.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

private class IndexedItemKey(
    private val key: (Int, StreamItem) -> Any,
    private val items: List<StreamItem>
) : (Int) -> Any {
    override fun invoke(byIndex: Int): Any = key(byIndex, items[byIndex])
}
