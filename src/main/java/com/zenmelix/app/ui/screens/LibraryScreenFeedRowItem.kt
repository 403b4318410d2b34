/*
 * Draws one poster card for the preview at a given list index. A click opens the detail view using
 * the item's type and id, and a long press hands the whole preview back.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.components.PosterCard

class LibraryScreenFeedRowItem(private val items: List<MetaPreview>, private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit, private val onLongPress: (MetaPreview) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each lambda is remembered against its callback and the item, so recomposition reuses it
        // unless either changes.
        val itemOnOpenDetail = androidx.compose.runtime.remember(onOpenDetail, item) { {
        onOpenDetail("", item.type, item.id) } }
        val itemOnLongPress = androidx.compose.runtime.remember(onLongPress, item) { {
        onLongPress(item) } }
        PosterCard(item = item, onClick = itemOnOpenDetail, onLongClick = itemOnLongPress)
    }

}
