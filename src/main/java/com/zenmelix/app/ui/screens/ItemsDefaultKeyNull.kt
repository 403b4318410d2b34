package com.zenmelix.app.ui.screens

// Default per-item lambda for lazy list items: always yields null.
object ItemsDefaultKeyNull : Function1<Any?, Any?> {
    /**
     * A null result leaves each item on the lazy list's own default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
