/*
 * Draws one ranked row for the item at a list index. Ranks start at 1, so index 0 shows rank 1,
 * and a click passes addonId, type and id to onOpenDetail.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.CachedMeta

internal class PopularRowItemLambda(
    val items: List<CachedMeta>,
    val onOpenDetail: (String, String, String) -> Unit
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item: CachedMeta = items.get(index)
    PopularRow(rank = index + 1, meta = item, onClick = { onOpenDetail(item.addonId, item.meta.type, item.meta.id) })
  }
}
