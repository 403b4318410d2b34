package com.zenmelix.app.ui.screens

import kotlin.jvm.internal.Lambda

/** Content-type wrapper for {@code itemsIndexed}; every item gets a {@code null} content type. */
class EpisodeContentTypeFunction(private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still checks the index against items, so an out-of-range index throws.
        items.get(index)
        return null
    }
}
