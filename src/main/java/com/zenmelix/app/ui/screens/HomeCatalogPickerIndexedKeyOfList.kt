package com.zenmelix.app.ui.screens

// Adapts a per-item key function to the index-based key the lazy list asks for.
class HomeCatalogPickerIndexedKeyOfList<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * items must match the lazy list's item count; an index outside it throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
