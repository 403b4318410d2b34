/*
 * The same index adapter, but it returns each item's content type instead of its key.
 */
package com.zenmelix.app.ui.screens

class LibraryItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
