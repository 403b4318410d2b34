/*
 * A key function that ignores its argument and always returns null.
 */
package com.zenmelix.app.ui.screens

object LibraryScreenFeedRowNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
