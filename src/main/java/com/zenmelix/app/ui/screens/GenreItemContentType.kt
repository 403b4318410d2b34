package com.zenmelix.app.ui.screens

/** Item-level content type for the genre chip items. */
class GenreItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * idx must be below items.size; each genre string is passed unchanged.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
