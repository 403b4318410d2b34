/*
 * Suspends while the repository renames the list, then updates the shown title and hides the
 * rename dialog.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CustomListsRepository

internal suspend fun confirmRename(
    repository: CustomListsRepository,
    listId: String,
    name: MutableState<String>,
    listName: MutableState<String>,
    showRename: MutableState<Boolean>,
) {
    repository.renameList(listId, name.value)
    // Only the shown title is trimmed here; renameList was given the untrimmed text.
    listName.value = name.value.trim()
    showRename.value = false
}
