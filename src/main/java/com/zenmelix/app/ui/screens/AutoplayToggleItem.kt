/*
 * Renders the autoplay-by-rule switch; the caller owns its MutableState, and each toggle updates
 * that state and then persists it to SettingsStore.streamAutoplay.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.SettingsStore

/** Settings toggle: autoplay the rule-matched stream. */
@Composable
internal fun LazyItemScope.AutoplayToggleItem(
    settings: SettingsStore,
    autoplay: MutableState<Boolean>
) {
    // Reading autoplay.value here makes this row recompose whenever the shared state changes.
    SettingsToggleRow(
        icon = Icons.Filled.PlayArrow,
        title = "Autoplay by rule",
        subtitle = "Play picks the stream matching your quality and size rule",
        checked = autoplay.value,
        onCheckedChange = { nv ->
            autoplay.value = nv
            settings.streamAutoplay = nv
        }
    )
}
