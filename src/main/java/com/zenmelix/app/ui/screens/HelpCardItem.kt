/*
 * Shows the help section as a foldable card titled by sectionHelp that lists helpEntries. Each
 * toggle flips helpExpanded. The LazyItemScope argument is not used.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HelpCardItem(
    private val sectionHelp: String,
    private val helpExpanded: MutableState<Boolean>,
    private val helpEntries: List<SettingsEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Positional and named arguments are mixed here. This compiles only because expanded and
        // onToggle sit in their own positions, leaving helpEntries as the next parameter.
        FoldedSettingsCard(
            Icons.Filled.Info,
            sectionHelp,
            "Usage, crash reports, feedback, about",
            expanded = helpExpanded.value,
            onToggle = remember(helpExpanded) {
                { helpExpanded.value = !helpExpanded.value }
            },
            helpEntries,
        )
    }
}
