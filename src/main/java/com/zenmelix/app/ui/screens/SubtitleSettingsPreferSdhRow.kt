/*
 * Shows one switch for preferring hearing-impaired subtitles, writing each toggle to the store and
 * to the caller's state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore

/** The prefer-SDH row. */
@Composable
fun SubtitleSettingsPreferSdhRow(settings: SettingsStore, preferSdh: MutableState<Boolean>) {
    // The store is written first and then preferSdh, whose change recomposes this row with the new
    // checked value.
    SettingsToggleRow(
        icon = Icons.Filled.Hearing,
        title = "Prefer SDH subtitles",
        subtitle = "Hearing-impaired subtitles win when there's a choice",
        checked = preferSdh.value,
        onCheckedChange = {
            settings.subtitlePreferSdh = it
            preferSdh.value = it
        },
    )
}
