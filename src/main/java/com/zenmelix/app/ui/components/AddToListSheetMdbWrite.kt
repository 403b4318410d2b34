/*
 * Adds the item to, or removes it from, one MDBList and returns the API's ok flag and message as
 * an Outcome.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.TrackingWrites

// Toggling a named MDBList = add/remove the item in that list.
suspend fun addToListSheetMdbWrite(
    tracking: TrackingUiState, type: String, metaId: String, metaName: String, add: Boolean,
    list: MdbListApi.MdbListInfo,
): TrackingWrites.Outcome {
    val api = tracking.writes.mdbApi ?: return TrackingWrites.Outcome(false, "MDBList isn't linked.")
    val item = MdbListApi.MdbListItem(type, metaId, metaName)
    val res = if (add) api.addItems(list.id, list.name, listOf(item))
              else api.removeItems(list.id, list.name, listOf(item))
    // mdbContaining changes only on success, and exceptions from addItems or removeItems are not
    // caught here.
    if (res.ok) tracking.mdbContaining =
        if (add) tracking.mdbContaining + list.id else tracking.mdbContaining - list.id
    return TrackingWrites.Outcome(res.ok, res.message)
}
