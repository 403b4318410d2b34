package com.zenmelix.app.ui.screens

/**
 * Null content type for the recent-search chip items.
 */
object HistoryNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every chip shares one null content type.
     */
    override fun invoke(v: Any?): Any? = null
}
