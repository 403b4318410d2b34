/*
 * Adapts a per-item contentType function into an index lookup over the captured items list.
 */
package com.zenmelix.app.ui.screens

/** Same as [ItemContentTypeLookup]. */
private class ItemContentTypeLookupAlt<T>(
    private val contentType: (T) -> Any?,
    @Suppress("UNCHECKED_CAST") private val items: List<T>,
) : (Int) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
