package com.zenmelix.app.ui.screens

// Default content type for list items: every item reports null.
internal object DefaultContentTypeInternal : (Any?) -> Any? {
    /**
     * Null puts every item in one shared content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
