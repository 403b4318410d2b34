/*
 * Maps a lazy-list index to a content type by passing that entry to the supplied function.
 */
package com.zenmelix.app.ui.screens

private class LibraryScreenContentType(
    private val contentType: (ComingUpEntry) -> Any?,
    private val items: List<ComingUpEntry>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
