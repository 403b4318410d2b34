/*
 * Maps a grid index to a content type by passing the MetaPreview at that index to the supplied
 * function.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

private class ServiceTabsGridContentType(
    private val contentType: (MetaPreview) -> Any?,
    private val items: List<MetaPreview>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
