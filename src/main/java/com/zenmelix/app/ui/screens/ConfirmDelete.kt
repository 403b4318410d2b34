/*
 * Suspends until the repository deletes the list, then clears the delete flag and calls onBack to
 * leave.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CustomListsRepository

internal suspend fun confirmDelete(
    repository: CustomListsRepository,
    listId: String,
    onBack: () -> Unit,
    showDelete: MutableState<Boolean>,
) {
    repository.deleteList(listId)
    showDelete.value = false
    onBack()
}
