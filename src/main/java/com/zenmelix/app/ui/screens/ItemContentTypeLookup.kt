package com.zenmelix.app.ui.screens

/** Like ItemKeyLookup but for the `contentType` callback. */
private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    @Suppress("UNCHECKED_CAST") private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The cast to T is unchecked, so a wrongly typed item fails inside contentType.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
