package com.zenmelix.app.ui.screens

// Maps a list index to the content type of the item at that index.
internal class `PlayerChoiceItemsContentType`(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>
) : Function1<Int, Any?> {
    /**
     * Unlike the key mapper, a null result is allowed here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
