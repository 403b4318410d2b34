/*
 * Creates an MDBList with the given name, tries to add the item to it, and turns the create result
 * into an Outcome. addToListSheetMdbCreate then stores that Outcome on the shared tracking state,
 * shows it, and resets the create form on success. Only the create call decides ok and message, so
 * a failed list refresh or add never changes them.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.TrackingWrites
import kotlinx.coroutines.CoroutineScope

// Creates the MDBList, adds the item to it and reports the outcome itself;
// on success the create form is closed and its name field cleared.
suspend fun CoroutineScope.addToListSheetMdbCreate(
    tracking: TrackingUiState, type: String, metaId: String, metaName: String,
    listName: String, context: Context, creatingMdb: MutableState<Boolean>,
    mdbName: MutableState<String>,
) {
    val out = addToListSheetMdbCreateOutcome(tracking, type, metaId, metaName, listName)
    tracking.busy = false
    tracking.lastOutcome = out
    AddToListSheetToast(context, out)
    if (out.ok) { creatingMdb.value = false; mdbName.value = "" }
}

internal suspend fun addToListSheetMdbCreateOutcome(
    tracking: TrackingUiState, type: String, metaId: String, metaName: String,
    listName: String,
): TrackingWrites.Outcome {
    val api = tracking.writes.mdbApi ?: return TrackingWrites.Outcome(false, "MDBList isn't linked.")
    val res = runCatching { api.createList(listName) }.getOrElse {
        MdbListApi.WriteResult(false, it.message ?: "Couldn't create the list.")
    }
    if (res.ok) {
        val lists = runCatching { api.lists() }.getOrNull()
        if (lists != null) {
            tracking.mdbLists = lists
            // Picks the first list with that name that doesn't already hold the item, so an older
            // same-named list is skipped; otherwise it falls back to the last list returned.
            val created = lists.firstOrNull { it.name == listName && it.id !in tracking.mdbContaining }
                ?: lists.lastOrNull()
            created?.let {
                val add = runCatching { api.addItems(it.id, it.name, listOf(MdbListApi.MdbListItem(type, metaId, metaName))) }.getOrNull()
                // Only a successful add marks the new list as containing the item.
                if (add?.ok == true) tracking.mdbContaining = tracking.mdbContaining + it.id
            }
        }
    }
    return TrackingWrites.Outcome(res.ok, res.message)
}
