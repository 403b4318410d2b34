/*
 * Shows the MDBList section of the add-to-list sheet and runs its edits as coroutines on the
 * caller's scope. Each of the user's lists becomes a toggle row whose checked state comes from
 * tracking.mdbContaining, and whose change goes through toggleService to runWrite. Below the rows,
 * a "+ New List" box swaps in a name field whose Create button calls submitNewList. The shared
 * flag tracking.busy disables the rows and the box, and submitNewList sets it for the whole create
 * call and clears it when the call ends.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.ui.theme.AppPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MDBList part of the add-to-list sheet: one toggle row per list of the user,
 * followed by a control to create a new list for this item.
 */
@Composable
internal fun LazyItemScope.MdbListsItem(
    tracking: TrackingUiState,
    palette: AppPalette,
    scope: CoroutineScope,
    context: Context,
    type: String,
    metaId: String,
    name: String,
) {
    TrackingSectionLabel("MDBLIST \u00b7 YOUR OWN LISTS, SYNCED TO YOUR ACCOUNT")
    // A row is checked when the list's id is in mdbContaining; add is the row's new checked state,
    // so false means removing the item from that list.
    for (service in tracking.mdbLists) {
        ServiceToggleRow(
            service.name,
            tracking.mdbContaining.contains(service.id),
            !tracking.busy,
        ) { add -> toggleService(tracking, type, metaId, name, service, scope, context, add) }
    }
    // Both values are held with remember, so they last only while this composable stays in
    // composition.
    val showNewList = remember { mutableStateOf(false) }
    val newListName = remember { mutableStateOf("") }
    if (showNewList.value) {
        Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // An edit that would make the name longer than 60 characters is dropped whole, so
            // pasting 70 characters leaves the old text as it was rather than cutting it to 60.
            OutlinedTextField(
                value = newListName.value,
                // list names are limited to 60 characters
                onValueChange = { if (it.length <= 60) newListName.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("List name") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Create is enabled only when the trimmed name is not empty, so a name of only spaces
            // keeps it disabled.
            TextButton(
                onClick = { submitNewList(tracking, scope, newListName, type, metaId, name, context, showNewList) },
                enabled = newListName.value.trim().length > 0,
            ) { Text("Create") }
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.5.dp, palette.accent, RoundedCornerShape(14.dp))
                .clickable(enabled = !tracking.busy) { showNewList.value = true }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            val boxText = "+ New List"
            Text(
                text = boxText,
                color = palette.accent,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
    Spacer(modifier = Modifier.height(18.dp))
}

private fun toggleService(
    tracking: TrackingUiState,
    type: String,
    metaId: String,
    name: String,
    service: MdbListApi.MdbListInfo,
    scope: CoroutineScope,
    context: Context,
    add: Boolean,
) {
    // Hands the row's list and its new checked state to addToListSheetMdbWrite, run through
    // runWrite with the same scope and context.
    runWrite(tracking, scope, context) { addToListSheetMdbWrite(tracking, type, metaId, name, add, service) }
}

private fun submitNewList(
    tracking: TrackingUiState,
    scope: CoroutineScope,
    newListName: MutableState<String>,
    type: String,
    metaId: String,
    name: String,
    context: Context,
    showNewList: MutableState<Boolean>,
) {
    // Trimming means "  Watch  " creates a list named "Watch".
    val listName = newListName.value.trim()
    // The button already blocks blank names, but checking busy here stops a second tap that lands
    // before recomposition from starting a second create.
    if (listName.length == 0 || tracking.busy) return
    tracking.busy = true
    scope.launch {
        try {
            // An outcome that is not ok becomes an IllegalStateException through error(), so it
            // reaches the same catch and toast as a thrown failure.
            addToListSheetMdbCreateOutcome(tracking, type, metaId, name, listName).also { if (!it.ok) error(it.message) }
            // Clearing and hiding run only on success, so after a failure the typed name stays for
            // another try.
            newListName.value = ""
            showNewList.value = false
        } catch (e: Exception) {
            Toast.makeText(context, "Could not create the list", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs after success and failure alike, so the rows and the box are enabled again
            // either way.
            tracking.busy = false
        }
    }
}
