package com.zenmelix.app.ui.screens

/** Content type function that yields no content type for any item. */
internal object NoItemContentTypeObject : (Any) -> Nothing? { override fun invoke(item: Any) = null }
