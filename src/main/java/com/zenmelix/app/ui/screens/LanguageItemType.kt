/*
 * Maps a list index to the content type of the item there.
 */
package com.zenmelix.app.ui.screens

internal class LanguageItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
