package com.zenmelix.app.ui.screens

// Default content type for the catalog picker items: always null.
object HomeCatalogPickerNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its type, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
