/*
 * Applies one list-membership toggle to the repository: when checked it adds the title with its
 * display fields, otherwise it removes the entry by type and meta ID.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList

internal suspend fun addOrRemoveListItem(
    isNowIn: Boolean,
    listsRepository: CustomListsRepository,
    list: CustomList,
    addonId: String,
    type: String,
    metaId: String,
    name: String,
    poster: String?,
) {
    if (isNowIn) {
        listsRepository.addToList(list.id, addonId, type, metaId, name, poster)
    } else {
        listsRepository.removeFromListByMeta(list.id, type, metaId)
    }
}
