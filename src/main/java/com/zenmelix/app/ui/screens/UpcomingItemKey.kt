/*
 * Maps a list index to the key the given function returns for that entry.
 */
package com.zenmelix.app.ui.screens

internal class UpcomingItemKey(
    private val key: (ComingUpEntry) -> Any,
    private val items: List<ComingUpEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
