package com.zenmelix.app.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.ui.theme.AppPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows a tracking write's outcome message as a long toast. */
internal fun AddToListSheetToast(context: Context, outcome: TrackingWrites.Outcome) {
    Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
}

/**
 * Runs one tracking write for the sheet's rows, as the sheet's own runWrite does: taps are ignored
 * while another write is in flight (busy is set before the coroutine starts), any failure becomes
 * a generic failed outcome, and the outcome is kept on the state and shown as a toast.
 */
internal fun runWrite(
    tracking: TrackingUiState,
    scope: CoroutineScope,
    context: Context,
    block: suspend () -> TrackingWrites.Outcome,
) {
    if (tracking.busy) return
    tracking.busy = true
    scope.launch {
        val outcome = runCatching { block() }
            .getOrElse { TrackingWrites.Outcome(false, "Something went wrong. Try again.") }
        tracking.busy = false
        tracking.lastOutcome = outcome
        AddToListSheetToast(context, outcome)
    }
}

/** The web link of a title, e.g. https://zenmelix.example/t/movie/tt0111161, which the app opens. */
fun shareUrlFor(type: String, metaId: String): String =
    "https://zenmelix.example/t/${Uri.encode(type)}/${Uri.encode(metaId)}"

/** The Trakt rows of the add-to-list sheet (watchlist and the user's lists). */
@Composable
internal fun LazyItemScope.TraktRow(
    tracking: TrackingUiState,
    scope: CoroutineScope,
    context: Context,
    type: String,
    metaId: String,
    name: String,
) {
    with(AddToListTraktSection(tracking, scope, context, type, metaId, name)) { Content() }
}

/** The MDBList rows of the add-to-list sheet (the user's lists and "New List"). */
@Composable
internal fun LazyItemScope.MdbListRow(
    tracking: TrackingUiState,
    palette: AppPalette,
    scope: CoroutineScope,
    context: Context,
    type: String,
    metaId: String,
    name: String,
) {
    MdbListsItem(tracking, palette, scope, context, type, metaId, name)
}
