/*
 * Shows a summary of the current subtitle look in a one-row group whose row opens the appearance
 * detail.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.subtitleColorName
import com.zenmelix.app.data.subtitleEdgeName

/** The subtitle-appearance group; its summary is rebuilt whenever the style version changes. */
@Composable
fun LazyItemScope.SubtitleSettingsStyleItem(
    settings: SettingsStore,
    subStyleVersion: MutableIntState,
    subStyleOpen: MutableState<Boolean>,
) {
    // Rebuilt only when subStyleVersion changes, so settings edits that do not bump it leave the
    // old text on screen.
    val styleSummary = remember(subStyleVersion.intValue) {
        // With system captions on, the app's own color, size and edge are left out; otherwise a
        // size of 18 reads as 18sp between the color and edge names.
        if (settings.useSystemCaptions) {
            "System default (Android caption settings)"
        } else {
            "${subtitleColorName(settings.subtitleTextColor)} • ${settings.subtitleFontSizeSp}sp • " +
                subtitleEdgeName(settings.subtitleEdgeType)
        }
    }
    SettingsGroup(
        { SubtitleSettingsStyleNavRow(styleSummary, subStyleOpen) },
    )
}
