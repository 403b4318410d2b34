/*
 * Key function that ignores its item and always returns null.
 */
package com.zenmelix.app.ui.screens

private object NullItemKeyNothingTyped : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
