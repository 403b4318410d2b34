/*
 * Maps an index to a lazy list key, using the preview at that index.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaPreview

class LibraryScreenFeedRowKeys(private val key: (MetaPreview) -> Any, private val items: List<MetaPreview>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
