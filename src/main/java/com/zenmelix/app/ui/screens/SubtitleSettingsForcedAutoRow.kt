/*
 * Shows one switch for auto-showing forced subtitles, mirroring each toggle into the settings
 * store and a caller-owned state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore

/** The auto-show-forced row. */
@Composable
fun SubtitleSettingsForcedAutoRow(settings: SettingsStore, forcedAuto: MutableState<Boolean>) {
    // Checked is read from the state, so updating forcedAuto is what makes the switch redraw in
    // its new position.
    SettingsToggleRow(
        icon = Icons.Filled.Subtitles,
        title = "Auto-show forced subtitles",
        subtitle = "Forced subtitles in your languages can turn on by themselves",
        checked = forcedAuto.value,
        onCheckedChange = {
            settings.subtitleForcedAutoShow = it
            forcedAuto.value = it
        },
    )
}
