package com.zenmelix.app.ui.screens

import kotlin.jvm.internal.Lambda

/** Key wrapper for {@code itemsIndexed}: passes each index and its item to {@code key}. */
class EpisodeKeyFunction(
        private val key: Function2<Int, Any?, Any>,
        private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Gives key both the index and its item; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(
                index,
                items.get(index),
        )
    }
}
