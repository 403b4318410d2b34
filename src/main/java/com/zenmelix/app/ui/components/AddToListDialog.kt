/*
 * Shows a dialog for one search result in which each of the user's custom lists is a row that adds
 * the title to that list or removes it. Two repository flows drive it: all lists, and the ids of
 * the lists already holding this title's type and id. Each tap launches a repository write in the
 * dialog's coroutine scope instead of changing local state, so a row's mark changes only when the
 * containing flow emits again. Creating a list runs createList and then addToList in one
 * coroutine, and the name field is cleared and hidden afterwards.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CachedMeta
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Dialog that puts one search result into the user's custom lists: one checkbox per list (checked
 * while the title is in it, matched by type and id whatever addon added it) and a "New list" field
 * that creates a list and adds the title to it.
 */
@Composable
fun AddToListDialog(
    meta: CachedMeta,
    listsRepository: CustomListsRepository,
    onDismiss: () -> Unit,
) {
    val preview = meta.meta
    val scope = rememberCoroutineScope()
    val accent = LocalPalette.current.accent
    // Until the first emission this is empty, so the "No lists yet" text can show briefly even
    // when lists exist.
    val lists by listsRepository.lists.collectAsState(initial = emptyList())
    // Keyed on type and id so the same flow instance survives recompositions; a new flow on every
    // recomposition would restart collection each time.
    val containing by remember(preview.type, preview.id) {
        listsRepository.observeListsContainingMeta(preview.type, preview.id)
    }.collectAsState(initial = emptyList())
    // True while the name field replaces the "New list" row.
    var creating by remember { mutableStateOf(false) }
    var nameField by remember { mutableStateOf("") }

    // "Done" only dismisses: every change has already been written at the moment its row was
    // tapped.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add \"${preview.name}\" to a list") },
        text = {
            Column {
                if (lists.isEmpty() && !creating) {
                    Text("No lists yet \u2014 create one below.", color = textSecondary)
                }
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Keying rows by list id keeps each row's identity when lists are added or
                    // reordered.
                    items(lists, key = { it.id }) { list ->
                        val checked = list.id in containing
                        ListRow(
                            title = list.name,
                            supportsSupported = true,
                            selected = checked,
                            onClick = {
                                scope.launch {
                                    // The choice uses the checked value from the last composition,
                                    // so a second tap before the flow updates repeats the same
                                    // write.
                                    if (checked) {
                                        // Removal matches on type and id only, so it takes the
                                        // title out of the list whichever addon added it.
                                        listsRepository.removeFromListByMeta(list.id, preview.type, preview.id)
                                    } else {
                                        // A null poster is stored as an empty string.
                                        listsRepository.addToList(
                                            list.id, meta.addonId, preview.type, preview.id,
                                            preview.name, preview.poster.orEmpty(),
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
                if (creating) {
                    // The trailing "Add" button stays disabled while the name is empty or only
                    // spaces.
                    OutlinedTextField(
                        value = nameField,
                        onValueChange = { nameField = it },
                        singleLine = true,
                        placeholder = { Text("List name") },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        trailingIcon = {
                            TextButton(
                                enabled = nameField.isNotBlank(),
                                onClick = {
                                    val newName = nameField.trim()
                                    scope.launch {
                                        // The new list's id is needed by addToList, so the two
                                        // calls must run in this order within one coroutine.
                                        val id = listsRepository.createList(newName)
                                        listsRepository.addToList(
                                            id, meta.addonId, preview.type, preview.id,
                                            preview.name, preview.poster.orEmpty(),
                                        )
                                        // The field is reset only after both calls return, so it
                                        // stays open with the typed name while they run.
                                        creating = false
                                        nameField = ""
                                    }
                                },
                            ) { Text("Add") }
                        },
                    )
                } else {
                    // Tapping only swaps this row for the name field; no list exists until "Add"
                    // is pressed.
                    ListRow(title = "New list", icon = Icons.Filled.Add, tint = accent, onClick = { creating = true })
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done", color = accent) } },
    )
}
