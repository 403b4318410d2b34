package com.zenmelix.app.ui.screens

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same index rule as keys: an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
