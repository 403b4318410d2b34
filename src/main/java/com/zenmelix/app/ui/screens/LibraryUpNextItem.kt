package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders the up-next row at index, which must lie within items. The detail and sheet handlers are
 * built for that one item.
 */
private class LibraryUpNextItem(
    private val items: List<UpNextCard>,
    private val onOpenDetail: (type: String, id: String, title: String) -> Unit,
    private val sheetTarget: MutableState<Any?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        UpNextRow(
            item,
            UpNextOpenDetail(onOpenDetail, item),
            UpNextOpenSheet(item, sheetTarget),
        )
    }
}
