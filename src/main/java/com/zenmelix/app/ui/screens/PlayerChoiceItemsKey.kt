package com.zenmelix.app.ui.screens

// Maps a list index to the key of the item at that index.
internal class `PlayerChoiceItemsKey`(
    private val key: (Any?) -> Any,
    private val items: Array<Any?>
) : Function1<Int, Any> {
    /**
     * Index must be within items, otherwise the array access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
