/*
 * Callback for a list row's toggle. It runs the add-or-remove repository call in a coroutine on
 * the given scope, so invoke returns without waiting for the write.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddToListSheetListToggleCallback(
    private val scope: CoroutineScope,
    private val listsRepository: CustomListsRepository,
    private val list: CustomList,
    private val addonId: String,
    private val type: String,
    private val metaId: String,
    private val name: String,
    private val poster: String?,
) : (Boolean) -> Unit {
    override fun invoke(isNowIn: Boolean) {
        // The Job returned by launch is not kept.
        scope.launch { addOrRemoveListItem(isNowIn, listsRepository, list, addonId, type, metaId, name, poster) }
    }
}
