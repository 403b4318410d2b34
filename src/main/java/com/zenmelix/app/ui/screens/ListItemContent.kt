/*
 * Draws one cell of the lists grid. It takes the item at the given index as a CustomList and shows
 * a ListCard for it. The card's rename and delete actions only store that list in the shared
 * state, and ListsScreen shows the dialogs from that state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList

internal class ListItemContent(
    private val items: List<Any?>,
    private val listsRepository: CustomListsRepository,
    private val onOpenList: (String) -> Unit,
    private val renameTarget: MutableState<CustomList?>,
    private val deleteTarget: MutableState<CustomList?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a CustomList; any other type throws ClassCastException
        // here.
        val list = items[index] as CustomList
        ListCard(
            repo = listsRepository,
            list = list,
            onClick = { onOpenList(list.id) },
            onRename = {
                setRenameTarget(renameTarget, list)
            },
            onDelete = {
                setDeleteTarget(deleteTarget, list)
            },
        )
    }
}
