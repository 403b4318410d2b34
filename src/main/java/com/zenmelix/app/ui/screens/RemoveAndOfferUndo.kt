/*
 * Deletes the items one at a time, leaves selection mode, then suspends on the snackbar and
 * re-adds the same items only if its action was tapped.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomListItem

/**
 * Removes [removed] items from [listId], then shows an "Undo" snackbar.
 * If the user taps Undo, the items are re-added.
 */
internal suspend fun removeAndOfferUndo(
    removed: List<CustomListItem>,
    snackbar: SnackbarHostState,
    repository: CustomListsRepository,
    listId: String,
    selectedKeys: MutableState<Set<String>>,
    selecting: MutableState<Boolean>,
) {
    // Perform the removal immediately.
    for (r in removed) {
        repository.removeFromList(listId, r.itemKey)
    }
    // Selection is cleared before the snackbar suspends, so the screen leaves selection mode while
    // the message is still showing.
    selectedKeys.value = emptySet()
    selecting.value = false
    val result = snackbar.showSnackbar(
        message = "Removed ${removed.size} titles",
        actionLabel = "Undo",
    )
    // Any other result, such as a timeout or a swipe away, keeps the removal; re-adding passes
    // only the six listed arguments.
    if (result == SnackbarResult.ActionPerformed) {
        for (r in removed) {
            repository.addToList(
                listId = listId,
                addonId = r.addonId,
                type = r.type,
                metaId = r.metaId,
                name = r.name,
                poster = r.poster,
            )
        }
    }
}
