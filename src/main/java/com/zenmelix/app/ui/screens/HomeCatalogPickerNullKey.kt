package com.zenmelix.app.ui.screens

// Default content type for the catalog picker items: always null.
object HomeCatalogPickerNullKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its type, so all items share the same value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
