package com.zenmelix.app.ui.screens

/** Item-level key for the recent-search LazyRow items. */
class HistoryItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * idx must be below items.size; the key comes from the entry.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
