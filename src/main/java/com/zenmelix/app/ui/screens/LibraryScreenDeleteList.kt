/*
 * Suspends while the repository deletes the custom list with the given id.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CustomListsRepository

internal suspend fun deleteLibraryList(listsRepository: CustomListsRepository, id: String) {
    listsRepository.deleteList(id)
}
