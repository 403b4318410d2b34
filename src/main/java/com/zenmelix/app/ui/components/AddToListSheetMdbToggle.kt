/*
 * Wraps an MDBList add-or-remove as a (Boolean) -> Unit callback for a toggle row: true adds and
 * false removes, each call passing addToListSheetMdbWrite with the captured state to runWrite.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import com.zenmelix.app.data.MdbListApi
import kotlinx.coroutines.CoroutineScope

// Toggling a named MDBList = add/remove the item in that list.
class AddToListSheetMdbToggle(
    private val tracking: TrackingUiState,
    private val type: String,
    private val metaId: String,
    private val metaName: String,
    private val list: MdbListApi.MdbListInfo,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(add: Boolean) {
        runWrite(tracking, scope, context) {
            addToListSheetMdbWrite(tracking, type, metaId, metaName, add, list)
        }
    }
}
