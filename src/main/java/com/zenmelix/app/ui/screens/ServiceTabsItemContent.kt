/*
 * Renders one item of a lazy grid for a service tab. Each index draws the matching MetaPreview as
 * a PosterCard whose click and long-press actions are bound to that item.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.components.PosterCard

internal class ServiceTabsItemContent(
    private val items: List<MetaPreview>,
    private val onOpenDetail: (String, String, String) -> Unit,
    private val onLongPress: (MetaPreview) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index comes from the grid and must lie within items' bounds, or indexing throws.
        val item = items[index]
        PosterCard(
            item = item,
            onClick = ServiceTabOpenAction(onOpenDetail, item),
            onLongClick = ServiceTabLongPressAction(onLongPress, item)
        )
    }
}
