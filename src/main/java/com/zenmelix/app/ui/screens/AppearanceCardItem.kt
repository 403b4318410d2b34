/*
 * Shows appearance settings as a foldable card listing appearanceEntries, with a fixed summary
 * string. Each toggle flips appearanceExpanded. The LazyItemScope argument is not used.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zenmelix.app.R

internal class AppearanceCardItem(
    private val appearanceExpanded: MutableState<Boolean>,
    private val appearanceEntries: List<SettingsEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FoldedSettingsCard(
            icon = Icons.Filled.Contrast,
            title = stringResource(R.string.settings_appearance_title),
            summary = "Accent · Reduced motion · CW posters",
            expanded = appearanceExpanded.value,
            onToggle = remember(appearanceExpanded) {
                {
                    // Reading and writing the same state flips the fold, so false becomes true and
                    // true becomes false. Keying remember on the state object keeps one handler
                    // until a different MutableState is passed.
                    appearanceExpanded.value = !appearanceExpanded.value
                }
            },
            entries = appearanceEntries,
        )
    }
}
