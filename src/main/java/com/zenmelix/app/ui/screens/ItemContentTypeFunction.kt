/*
 * Maps a list index to the content type of the item at that index.
 */
package com.zenmelix.app.ui.screens

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
