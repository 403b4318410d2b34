/*
 * Renders one coming-up row for each lazy-list index. It looks up the entry in the captured list
 * and gives the row a detail-click action built from that entry.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LibraryComingUpItem(
    private val items: List<ComingUpEntry>,
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the lookup throws.
        val item = items[index]
        ComingUpRow(item, ComingUpDetailClick(onOpenDetail, item))
    }
}
