/*
 * Renders one item of the upcoming lazy list. Each index draws its ComingUpEntry as a ComingUpRow
 * whose click opens that entry's detail, and index must be within items' bounds.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UpcomingItemContent(
    private val items: List<ComingUpEntry>,
    private val onOpenDetail: (String, String, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        ComingUpRow(
            entry = entry,
            onClick = UpcomingOpenDetailAction(onOpenDetail, entry)
        )
    }
}
