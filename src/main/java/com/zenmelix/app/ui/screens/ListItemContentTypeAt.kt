/*
 * Turns a per-item content-type lambda into an index-based one by reading items[index].
 */
package com.zenmelix.app.ui.screens

internal class ListItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
