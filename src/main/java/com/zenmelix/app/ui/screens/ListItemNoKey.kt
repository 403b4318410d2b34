/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.zenmelix.app.ui.screens

internal object ListItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
