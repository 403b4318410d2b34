package com.zenmelix.app.ui.screens

/** Item-level key for an `itemsIndexed` list: passes the index and the item
 *  at that index to the key function. */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function receives both the position and the item at that position.
     */
    override fun invoke(idx: Int): Any {
        val item = items[idx]
        return key(idx, item)
    }
}
