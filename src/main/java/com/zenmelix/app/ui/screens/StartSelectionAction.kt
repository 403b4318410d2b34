/*
 * Turns on selection mode and adds the item's key to the current selection; an already-selected
 * key leaves the set unchanged.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.db.CustomListItem

internal class StartSelectionAction(
    private val item: CustomListItem,
    private val selecting: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selecting.value = true
        selectedKeys.value = selectedKeys.value + item.itemKey
    }
}
