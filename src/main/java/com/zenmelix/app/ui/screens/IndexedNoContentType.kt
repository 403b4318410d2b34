package com.zenmelix.app.ui.screens

/** Content type for an `itemsIndexed` list: reads the item at the index and
 *  always returns null. */
class IndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // Same bounds check as the key lookup: an index past the end throws
        // IndexOutOfBoundsException.
        items[idx]
        return null
    }
}
