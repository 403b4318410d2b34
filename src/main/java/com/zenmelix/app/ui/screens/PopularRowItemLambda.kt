package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.zenmelix.app.data.CachedMeta

internal class PopularRowItemLambda(
    val items: List<CachedMeta>,
    val onOpenDetail: (String, String, String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
      p1: LazyItemScope,
      p2: Int,
      p3: Composer,
      p4: Int,
  ) {
    val `it`: LazyItemScope = p1
    val index: Int = p2
    val `$composer`: Composer = p3
    val `$changed`: Int = p4
    `it`.invoke(index, `$composer`, `$changed`)
  }

  operator fun LazyItemScope.invoke(
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val item: CachedMeta = items.get(index)
    // PopularRow gets a 1-based rank, so the item at index 0 shows as 1. The click captures this
    // item, so it opens the same meta that is drawn.
    PopularRow(index = index + 1, meta = item, onClick = { onOpenDetail(item.id, item.type, item.name) }, `$composer`, 0)
  }
}
