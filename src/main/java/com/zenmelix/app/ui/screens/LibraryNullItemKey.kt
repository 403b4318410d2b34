/*
 * A key function that gives null for every item it is passed.
 */
package com.zenmelix.app.ui.screens

object LibraryNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
