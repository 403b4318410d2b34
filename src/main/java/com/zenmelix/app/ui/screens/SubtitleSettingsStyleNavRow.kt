/*
 * Shows the subtitle-appearance entry with the given summary as its subtitle; tapping it opens the
 * detail.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The subtitle-appearance detail-nav row. */
@Composable
fun SubtitleSettingsStyleNavRow(styleSummary: String, subStyleOpen: MutableState<Boolean>) {
    // The click only sets subStyleOpen to true; this row never clears it.
    SettingsNavRow(
        icon = Icons.Filled.ClosedCaption,
        title = "Subtitle appearance",
        subtitle = styleSummary,
        onClick = { subStyleOpen.value = true },
    )
}
