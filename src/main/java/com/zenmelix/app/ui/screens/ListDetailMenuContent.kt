/*
 * Supplies the Rename and Delete entries of a dropdown menu, and each click closes the menu and
 * raises one flag for whoever observes that state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.ListDetailMenuContent(
    menuOpen: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    // Nothing here sets showRename or showDelete back to false, so whoever reacts to them must
    // clear them before the next click can register as a change.
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = {
            menuOpen.value = false
            showRename.value = true
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = {
            menuOpen.value = false
            showDelete.value = true
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
}
