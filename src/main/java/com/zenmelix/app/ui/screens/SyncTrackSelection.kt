package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zenmelix.app.ui.screens.player.TrackOption

/** Re-syncs the panel's pending pick with the selected subtitle track while
 *  the Subs tab is shown and, on TV, moves focus to the first row after a
 *  short delay. */
suspend fun syncTrackSelection(
    textOpts: List<TrackOption>,
    isTv: Boolean,
    tracksMode: MutableState<String>,
    panelPickedUrl: MutableState<String?>,
    firstRowFocus: FocusRequester,
) {
    if (tracksMode.value == "subs") {
        // With no selected subtitle track, the pending pick becomes null.
        val pickedId = textOpts.firstOrNull { it.selected }?.let { panelTrackId(it) }
        panelPickedUrl.value = pickedId
    }
    if (!isTv) return
    kotlinx.coroutines.delay(300L)
    // requestFocus throws if the requester is not yet attached; runCatching ignores that instead
    // of failing the caller.
    runCatching { firstRowFocus.requestFocus() }
}
