/*
 * Adapts a span function that takes a receiver into an index-based one. It calls that function
 * with the grid span scope as receiver on the MetaPreview at the given index.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zenmelix.app.data.MetaPreview

private class ServiceTabsGridSpan(
    private val span: LazyGridItemSpanScope.(MetaPreview) -> GridItemSpan,
    private val items: List<MetaPreview>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
