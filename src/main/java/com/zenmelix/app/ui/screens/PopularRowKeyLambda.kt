/*
 * Turns a key function over an index and a cast member into an index-only key lookup, reading the
 * member from items at that index.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CastMember

internal class PopularRowKeyLambda(
    val key: Function2<Int, CastMember, Any>,
    val items: List<CastMember>
) : Function1<Int, Any> {
  override operator fun invoke(p1: Int): Any {
    val i: Int = p1
    return this@PopularRowKeyLambda.key.invoke(i, this@PopularRowKeyLambda.items.get(i))
  }
}
