package com.zenmelix.app.ui.screens

// Adapts a per-item content type function to the index-based one the lazy list asks for.
class HomeCatalogPickerIndexedContentTypeOfList<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Uses the same list as the key adapter; out-of-range indexes throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
