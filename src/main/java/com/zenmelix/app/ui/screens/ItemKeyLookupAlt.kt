/*
 * Turns an item key function into an index-to-key lookup on the captured list.
 */
package com.zenmelix.app.ui.screens

/** Same as [ItemKeyLookup]. */
private class ItemKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
