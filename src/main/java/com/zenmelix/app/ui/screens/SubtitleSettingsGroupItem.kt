/*
 * Gathers the three subtitle switches into one settings group, each row wired to the shared store
 * and its own caller-held state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.SettingsStore

/** The subtitle toggles, each as its own entry of one group. */
@Composable
fun LazyItemScope.SubtitleSettingsGroupItem(
    settings: SettingsStore,
    onlyMyLangs: MutableState<Boolean>,
    preferSdh: MutableState<Boolean>,
    forcedAuto: MutableState<Boolean>,
) {
    // Each row is passed as its own composable lambda, in the order written here.
    SettingsGroup(
        { SubtitleSettingsOnlyMyLangsRow(settings, onlyMyLangs) },
        { SubtitleSettingsPreferSdhRow(settings, preferSdh) },
        { SubtitleSettingsForcedAutoRow(settings, forcedAuto) },
    )
}
