/*
 * Renders one custom-list row of a lazy list by index. The row is checked when the shared
 * containing set holds that list's ID, and its toggle writes the change through the repository.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList
import kotlinx.coroutines.CoroutineScope

private class AddToListSheetListItemContent(
    private val items: List<CustomList>,
    private val listsRepository: CustomListsRepository,
    private val scope: CoroutineScope,
    private val addonId: String,
    private val type: String,
    private val metaId: String,
    private val name: String,
    private val poster: String?,
    private val containing: State<Set<String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
            val list = items[index]
            val repository = listsRepository
            // Reading containing.value here makes the row recompose whenever the set changes.
            val isContaining = containing.value.contains(list.id)
            // This is keyed on every captured value, so the callback is rebuilt only when one of
            // them changes and the row keeps the same onToggle instance across recompositions.
            val onToggle = remember(scope, listsRepository, list, addonId, type, metaId, name, poster) {
                AddToListSheetListToggleCallback(scope, listsRepository, list, addonId, type, metaId, name, poster)
            }
            ListToggleRow(
                list = list,
                repository = repository,
                checked = isContaining,
                onToggle = onToggle,
            )
    }
}
