/*
 * Adapts a key function that takes an index and an item to an index-only key lookup.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CachedMeta

internal class GridKeyLambda(
    val key: Function2<Int, CachedMeta, Any>,
    val items: List<CachedMeta>
) : Function1<Int, Any> {
  override operator fun invoke(p1: Int): Any {
    val i: Int = p1
    return this@GridKeyLambda.key.invoke(i, this@GridKeyLambda.items.get(i))
  }
}
