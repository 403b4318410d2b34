package com.zenmelix.app.ui.screens

/** Item-level key for the genre chip items. */
class GenreItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * idx must be below items.size; the key comes from the genre text.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
