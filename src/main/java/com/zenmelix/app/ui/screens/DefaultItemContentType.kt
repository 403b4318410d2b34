/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.zenmelix.app.ui.screens

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
