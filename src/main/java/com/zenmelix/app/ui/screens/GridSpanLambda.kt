/*
 * Adapts a span function that needs the item to the lazy grid's index-based span lookup. It passes
 * on the span scope together with the item at that index, and an index outside items throws.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zenmelix.app.data.CachedMeta

internal class GridSpanLambda(
    val span: Function3<LazyGridItemSpanScope, Int, CachedMeta, GridItemSpan>,
    val items: List<CachedMeta>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
    val scope: LazyGridItemSpanScope = p1
    val i: Int = p2
    return this@GridSpanLambda.span.invoke(scope, i, this@GridSpanLambda.items.get(i))
  }
}
