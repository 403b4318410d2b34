/*
 * Maps an index to the key of the item at that position.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.InstalledAddon

class KeyedItemAt(private val key: (InstalledAddon) -> Any, private val items: List<InstalledAddon>) : Function1<Int, Any> {
    override fun invoke(`it`: Int): Any = key(items[it])
}
