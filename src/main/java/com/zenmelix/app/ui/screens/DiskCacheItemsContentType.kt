/*
 * Maps a list index to its Int item, then returns contentType for it.
 */
package com.zenmelix.app.ui.screens

class DiskCacheItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
