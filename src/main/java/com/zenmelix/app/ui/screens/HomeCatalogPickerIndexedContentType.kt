package com.zenmelix.app.ui.screens

// Adapts a per-item content type function to the index-based one the lazy list asks for.
class HomeCatalogPickerIndexedContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Reads the item at index from the same list as the key adapter; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
