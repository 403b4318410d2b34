package com.zenmelix.app.ui.screens

/** Default per-item lambda for `items`: returns null for every element. */
internal object DefaultNullKey : (Any?) -> Any? {
    /**
     * Returning null leaves every item without a custom value.
     */
    override fun invoke(p1: Any?): Any? = null
}
