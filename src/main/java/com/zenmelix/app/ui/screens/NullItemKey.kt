/*
 * A function that returns null for any item it is given.
 */
package com.zenmelix.app.ui.screens

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
