/*
 * Returns key's result for the Int item at the given index.
 */
package com.zenmelix.app.ui.screens

class DiskCacheItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
