package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList

private suspend fun createListAndOpen(
    repository: CustomListsRepository,
    name: String,
    onOpenList: (String) -> Unit,
    showCreate: MutableState<Boolean>,
) {
    // If createList throws, the create flag stays set and nothing is opened.
    val id = repository.createList(name)
    setShowCreate(showCreate, false)
    onOpenList(id)
}

private suspend fun renameListAndClear(
    repository: CustomListsRepository,
    target: CustomList,
    name: String,
    renameTarget: MutableState<CustomList?>,
) {
    // The target is cleared only after the repository call returns, so a failure leaves it set.
    repository.renameList(target.id, name)
    setRenameTarget(renameTarget, null)
}

private suspend fun deleteListAndClear(
    repository: CustomListsRepository,
    target: CustomList,
    deleteTarget: MutableState<CustomList?>,
) {
    repository.deleteList(target.id)
    setDeleteTarget(deleteTarget, null)
}
