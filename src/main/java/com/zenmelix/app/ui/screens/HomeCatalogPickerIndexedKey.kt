package com.zenmelix.app.ui.screens

// Adapts a per-item key function to the index-based key the lazy list asks for.
class HomeCatalogPickerIndexedKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * items must be the list the lazy list counts; an index outside it throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
