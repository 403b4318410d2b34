/*
 * Click handler that launches the removal of one item in the given scope, so the click returns at
 * once and no undo is offered.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomListItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveItemAction(
    private val scope: CoroutineScope,
    private val repository: CustomListsRepository,
    private val listId: String,
    private val item: CustomListItem,
) : () -> Unit {
    override fun invoke() {
        scope.launch { repository.removeFromList(listId, item.itemKey) }
    }
}
