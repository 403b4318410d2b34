/*
 * Turns an item key function into a key lookup by list index.
 */
package com.zenmelix.app.ui.screens

internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
