package com.zenmelix.app.ui.screens

/**
 * Computes an item's key from the items list: captures the list and applies
 * [key] to the item at the given index.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
