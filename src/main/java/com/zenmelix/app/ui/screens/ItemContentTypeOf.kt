/*
 * Turns an item content-type function into a lookup by list index.
 */
package com.zenmelix.app.ui.screens

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
