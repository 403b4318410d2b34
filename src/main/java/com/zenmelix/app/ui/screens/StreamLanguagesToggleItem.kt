/*
 * Shows an on/off row for streamCapsuleGroupLanguages inside a lazy list item: local state drives
 * the switch, and each change is also saved to the store.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.zenmelix.app.data.SettingsStore

/** Group spoken-language tags into one "Languages" capsule. */
@Composable
fun LazyItemScope.StreamLanguagesToggleItem(settings: SettingsStore) {
    // This is seeded once from the store; later changes made to the store elsewhere do not reach
    // this copy while the row stays composed.
    val s = remember { mutableStateOf(settings.streamCapsuleGroupLanguages) }
    // The change handler sets the local copy and then the store, so the two match after every
    // toggle made here.
    SettingsToggleRow(
        icon = Icons.Filled.Language,
        title = "Languages",
        subtitle = "The audio languages named in the release",
        checked = s.value,
        onCheckedChange = { s.value = it; settings.streamCapsuleGroupLanguages = it },
    )
}
