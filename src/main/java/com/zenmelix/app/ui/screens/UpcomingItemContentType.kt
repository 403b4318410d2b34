/*
 * Maps a list index to the content type of the entry at that index.
 */
package com.zenmelix.app.ui.screens

internal class UpcomingItemContentType(
    private val contentType: (ComingUpEntry) -> Any?,
    private val items: List<ComingUpEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
