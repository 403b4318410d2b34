/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.zenmelix.app.ui.components

private class AddToListSheetKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
