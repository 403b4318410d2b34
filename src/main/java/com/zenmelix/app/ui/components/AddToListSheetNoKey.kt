/*
 * A function that returns null for every item it is given.
 */
package com.zenmelix.app.ui.components

private object AddToListSheetNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
