/*
 * Renders a close button that drops one language code from the shared priority list.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenmelix.app.ui.theme.TextSecondary

/** Remove a language from the priority order. */
@Composable
internal fun SubtitleRemoveButton(
    selected: MutableState<List<String>>,
    code: String,
) {
    // Assigning a new list to the MutableState triggers recomposition. The minus call removes only
    // the first matching entry and leaves the contents unchanged if the code is absent.
    IconButton(onClick = { selected.value = selected.value - code }) {
        Icon(Icons.Filled.Close, contentDescription = "Remove", tint = TextSecondary)
    }
}
