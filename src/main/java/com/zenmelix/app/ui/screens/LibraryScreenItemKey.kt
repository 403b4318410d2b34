/*
 * Turns a lazy-list index into a key by calling the key function on that entry.
 */
package com.zenmelix.app.ui.screens

private class LibraryScreenItemKey(
    private val key: (ComingUpEntry) -> Any,
    private val items: List<ComingUpEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
