package com.zenmelix.app.ui.screens

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
