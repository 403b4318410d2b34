/*
 * Turns a per-item key lambda into an index-based one; an out-of-range index throws.
 */
package com.zenmelix.app.ui.screens

internal class ListItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
