/*
 * Turns an index into the key computed for that list item.
 */
package com.zenmelix.app.ui.screens

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
