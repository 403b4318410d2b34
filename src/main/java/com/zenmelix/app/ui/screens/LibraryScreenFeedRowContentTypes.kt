/*
 * Turns a lazy list index into a content type by applying the supplied function to the preview at
 * that index.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

class LibraryScreenFeedRowContentTypes(private val contentType: (MetaPreview) -> Any, private val items: List<MetaPreview>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])

}
