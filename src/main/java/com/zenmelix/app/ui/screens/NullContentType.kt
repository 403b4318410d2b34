/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zenmelix.app.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
