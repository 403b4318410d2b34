/*
 * Renders one up-next row for each lazy-list index. The row gets a detail-click action and a
 * sheet-open action, and both are built from the same card.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview

internal class LibraryUpNextItem(
    private val items: List<UpNextCard>,
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    private val sheetTarget: MutableState<MetaPreview?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        UpNextRow(
            item,
            UpNextDetailClick(onOpenDetail, item),
            UpNextSheetOpen(item, sheetTarget),
        )
    }
}
