package com.zenmelix.app.ui.screens

/** Null content type for the genre chip items. */
object GenreNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every genre chip has the null content type.
     */
    override fun invoke(v: Any?): Any? = null
}
