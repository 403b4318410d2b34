/*
 * Returns null as the key for every item, whatever the item is.
 */
package com.zenmelix.app.ui.screens

internal object `PlayerChoiceItemsDefaultKey` : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
