/*
 * Draws the grid poster for one index. A tap first records the selection through
 * trackSearchLocalPrefs, using the search query and history, and then opens the detail view. A
 * long press instead stores the item in sheetTarget.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CachedMeta

internal class GridPosterItemLambda(
    val items: List<CachedMeta>,
    val query: MutableState<String>,
    val appContext: Context,
    val onOpenDetail: (String, String, String) -> Unit,
    val history: MutableState<List<String>>,
    val sheetTarget: MutableState<CachedMeta?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
      p1: LazyGridItemScope,
      p2: Int,
      p3: Composer,
      p4: Int,
  ) {
    val i: Int = p2
    val `$composer`: Composer = p3
    val meta: CachedMeta = this@GridPosterItemLambda.items.get(i)
    // Within one tap, tracking always runs before navigation. The composer is passed by hand
    // because this class implements the composable function type directly, and the two trailing
    // zeros set no change or default flags.
    GridPoster(meta = meta, onClick =
        {
          trackSearchLocalPrefs(appContext = this@GridPosterItemLambda.appContext, meta = meta, searchQuery = this@GridPosterItemLambda.query, history = this@GridPosterItemLambda.history)
          this@GridPosterItemLambda.onOpenDetail(meta.id, meta.type, meta.name)
        }, onLongClick =
        { this@GridPosterItemLambda.sheetTarget.value = meta }, `$composer`, 0, 0)
  }
}
