/*
 * Shows one row of a lazy list that either offers a "New list" prompt or an inline name field with
 * a Create button. Two MutableState values owned by the caller drive it: creating picks the layout
 * and newName holds the typed text. Tapping the prompt sets creating to true. Create sets it back
 * to false and launches a coroutine in the given scope that creates the list with the trimmed
 * name, adds the title described by addonId, type, metaId, name and poster, and then clears the
 * name.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.ui.theme.AppPalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own, so what is shown depends only on the two MutableState objects the
 * caller passes in.
 */
private class AddToListNewListRow(
    private val creating: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listsRepository: CustomListsRepository,
    private val addonId: String,
    private val type: String,
    private val metaId: String,
    private val name: String,
    private val poster: String,
    private val newName: MutableState<String>,
    private val palette: AppPalette,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyItemScope) {
        // Sits outside the if, so both layouts get the same 8dp gap above them.
        Spacer(Modifier.height(8.dp))
        if (isCreating(creating)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An edit longer than 60 characters is dropped whole, not cut short. With 58
                // characters typed, pasting 5 more gives 63, so the text stays at the 58 it had.
                OutlinedTextField(
                    value = newNameText(newName),
                    onValueChange = {
                        if (it.length <= 60) setNewName(newName, it)
                    },
                    singleLine = true,
                    placeholder = { Text("List name") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Create stays disabled while the trimmed name is empty, so a blank or all-space
                // name cannot be submitted. The work is launched in scope so the click handler
                // returns at once. The field closes on the first tap, so a second tap starts nothing.
                TextButton(
                    onClick = {
                        if (isCreating(creating)) {
                            // Clearing the flag before launching switches the row back to the
                            // prompt on the next recomposition. The typed name stays in newName
                            // until the coroutine clears it.
                            setCreating(creating, false)
                            // The name is read when the coroutine runs, not when the button is
                            // clicked. If createList or addToList throws, the later lines are
                            // skipped, so newName keeps the typed text.
                            scope.launch(block = addNewListAndItem(listsRepository, addonId, type, metaId, name, poster, newName, creating))
                        }
                    },
                    enabled = newNameText(newName).trim().length > 0,
                ) { Text("Create") }
            }
        } else {
            // Padding comes after clickable, so the 12dp above and below the content is part of
            // the tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { setCreating(creating, true) }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description leaves the "New list" text beside the icon as the
                // only label.
                Icon(Icons.Filled.Add, null, Modifier.size(22.dp), tint = palette.accent)
                Spacer(Modifier.width(12.dp))
                Text("New list", color = palette.accent, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }

    /**
     * Reading value during composition makes this row recompose whenever creating changes.
     */
    private fun isCreating(s: MutableState<Boolean>): Boolean = s.value
    private fun setCreating(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    /**
     * Reading value here also makes the field and the Create button's enabled state follow every
     * change to newName.
     */
    private fun newNameText(s: MutableState<String>): String = s.value
    private fun setNewName(s: MutableState<String>, v: String) { s.value = v }

    /** Creates the list from the typed name and puts the title in it, then clears and closes the field. */
    private fun addNewListAndItem(
        listsRepository: CustomListsRepository,
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String,
        newName: MutableState<String>,
        creating: MutableState<Boolean>,
    ): suspend CoroutineScope.() -> Unit = {
        val listId = listsRepository.createList(newName.value.trim())
        listsRepository.addToList(listId, addonId, type, metaId, name, poster)
        newName.value = ""
        creating.value = false
    }
}
