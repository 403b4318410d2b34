package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CastMember

/**
 * Every cast row reports the same null content type.
 */
internal class PopularRowContentTypeLambda(
    val items: List<CastMember>
) : Function1<Int, Any?> {
  override operator fun invoke(p1: Int): Any? {
    val it: Int = p1
    // No content type; the lookup still checks the index
    items.get(it)
    return null
  }
}
