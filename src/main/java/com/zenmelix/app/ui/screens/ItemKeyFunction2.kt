/*
 * Returns the key the given function computes for the item at an index.
 */
package com.zenmelix.app.ui.screens

class ItemKeyFunction2(private val key: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
