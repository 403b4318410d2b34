/*
 * Renders one lazy-grid cell as a poster for a list item, with tap, remove and long-press actions.
 * Each instance acts as a composable taking the grid scope and an index. It looks up the item,
 * builds a MetaPreview from it, and remembers three action objects so recompositions reuse them.
 * Tap and long-press share the selection-mode and selected-keys states passed in.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.db.CustomListItem
import kotlinx.coroutines.CoroutineScope

internal class ListDetailGridItem(
    private val items: List<CustomListItem>,
    private val onOpenDetail: (String, String, String) -> Unit,
    private val scope: CoroutineScope,
    private val listsRepository: CustomListsRepository,
    private val listId: String,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedKeysDelegate: MutableState<Set<String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        gridScope: LazyGridItemScope,
        index: Int,
    ) {
            // The index must lie within items, or this lookup throws.
            val item = items[index]
            val preview = MetaPreview(
                id = item.metaId,
                type = item.type,
                name = item.name,
                poster = item.poster,
            )
            val onRemove = "Remove ${item.name} from list"
            // Rebuilt only when item or onOpenDetail change. The selection states are captured as
            // they are.
            val openDetail = remember(item, onOpenDetail) {
                ItemTapAction(item, onOpenDetail, selectingDelegate, selectedKeysDelegate)
            }
            // Keyed on every input the removal uses, so a different list or item gets a fresh
            // action.
            val remove = remember(scope, listsRepository, listId, item) {
                RemoveItemAction(
                    scope = scope,
                    repository = listsRepository,
                    listId = listId,
                    item = item,
                )
            }
            // Long-press gets the same two selection states as tap, so entering selection mode
            // here changes how later taps behave.
            val toggle = remember(item) { StartSelectionAction(item, selectingDelegate, selectedKeysDelegate) }
            PosterWithRemoveAction(
                meta = preview,
                actionLabel = onRemove,
                onClick = openDetail,
                onRemove = remove,
                onLongClick = toggle,
            )
    }
}
