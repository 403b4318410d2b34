/*
 * Returns the content type the given function computes for the item at an index.
 */
package com.zenmelix.app.ui.screens

class ItemContentTypeFunction2(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
