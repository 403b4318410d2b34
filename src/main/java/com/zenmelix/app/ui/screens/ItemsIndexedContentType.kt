package com.zenmelix.app.ui.screens

// Default content type: the item is looked up but no type is assigned.
private class ItemsIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items.
        items[index]
        return null
    }
}
