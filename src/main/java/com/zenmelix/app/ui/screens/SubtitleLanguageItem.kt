/*
 * Draws one checkable row of a subtitle language picker, with items supplying code and label pairs
 * and a shared MutableState holding the selected codes in order. A click anywhere on the row runs
 * a toggle callback, and a checked row also shows its 1-based rank in the selection.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

class SubtitleLanguageItem(
    private val items: List<Pair<String, String>>,
    private val selectedState: MutableState<List<String>>
) {
    /**
     * Must be called during composition, and index must be valid for items or the lookup throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (code, label) = items[index]
        // Reading the state value here ties this row to the selection, so any change refreshes
        // both the check mark and the rank.
        val checked = code in selectedState.value
        // The callback is remembered and rebuilt only when checked or code changes.
        val onToggle = remember(checked, code) { toggleSubtitleLanguage(checked, code, selectedState) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle)
                .tvFocusRing(RoundedCornerShape(10.dp))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange set to null the checkbox takes no clicks itself, so the row's
            // clickable is the only toggle target.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = localPalette.current.accent,
                ),
            )
            Spacer(Modifier.width(12.dp))
            Text(text = label, color = textPrimary)
            // A checked code is always in the list, so indexOf is at least 0; for a selection of
            // en, fr and code fr the badge reads #2.
            if (checked) {
                Spacer(Modifier.width(8.dp))
                // Position of this language in the selection order
                Text(
                    text = "#" + (selectedState.value.indexOf(code) + 1),
                    color = localPalette.current.accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
