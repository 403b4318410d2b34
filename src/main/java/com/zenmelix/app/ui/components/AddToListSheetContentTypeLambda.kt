/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.zenmelix.app.ui.components

private class AddToListSheetContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
