/*
 * Handles a tap on a list item: in selection mode it toggles the item's key in the selected set,
 * otherwise it opens the item's detail view.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.db.CustomListItem

internal class ItemTapAction(
    private val item: CustomListItem,
    private val onOpenDetail: (addonId: String, type: String, metaId: String) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            val cur = selectedKeys.value
            // A new set is assigned, so the change is observed; with {a, b} and key b the result
            // is {a}.
            selectedKeys.value = if (cur.contains(item.itemKey)) cur - item.itemKey else cur + item.itemKey
        } else {
            onOpenDetail(item.addonId, item.type, item.metaId)
        }
    }
}
