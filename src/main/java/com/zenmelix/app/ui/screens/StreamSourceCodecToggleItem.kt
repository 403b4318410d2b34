/*
 * Shows an on/off row for streamCapsuleGroupSourceCodec inside a lazy list item, pairing a local
 * state copy with the stored setting, which each change updates.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zenmelix.app.data.SettingsStore

/** Group the source/codec duo (e.g. `BluRay x264`) into one "Source & codec" capsule. */
@Composable
fun LazyItemScope.StreamSourceCodecToggleItem(settings: SettingsStore) {
    // It is read from the store once, on first composition; remember takes no key, so neither a
    // later store change nor a different settings argument refreshes it.
    val s = remember { mutableStateOf(settings.streamCapsuleGroupSourceCodec) }
    // The local copy is set before the store, so the switch redraws with the new value, and the
    // setting is then saved.
    SettingsToggleRow(
        icon = Icons.Filled.Movie,
        title = "Source & codec",
        subtitle = "BluRay, WEB-DL, HEVC, x264 and friends",
        checked = s.value,
        onCheckedChange = { s.value = it; settings.streamCapsuleGroupSourceCodec = it },
    )
}
