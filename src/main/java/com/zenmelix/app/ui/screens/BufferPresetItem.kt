/*
 * Draws one selectable row of the buffering preset list, reading a label and three millisecond
 * timings from BUFFER_PRESETS at idx. Selection lives in the shared selected state: clicking the
 * row or its radio button writes idx there, and each row compares that value with its own idx to
 * show whether it is checked.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.BUFFER_PRESETS
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * One row in the buffering preset radio list.
 */
internal class BufferPresetItem(
    private val selected: MutableState<Int?>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        // idx must lie within BUFFER_PRESETS; an index outside it throws.
        val preset = BUFFER_PRESETS[idx]
        val (label, times) = preset
        // All three values are milliseconds; the text below converts them to seconds.
        val (minMs, maxMs, startupWaitMs) = times
        // A null selection leaves every row unchecked.
        val isSelected = selected.value == idx
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { selected.value = idx }
                .tvFocusRing(RoundedCornerShape(10.dp))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Its onClick repeats the row's click, so either target selects this preset.
            RadioButton(
                selected = isSelected,
                onClick = { selected.value = idx },
                colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(label, color = TextPrimary)
                // min and max use integer division and drop fractions, so 2500 ms shows as 2s,
                // while the startup wait divides by 1000.0 and shows 2.5 s.
                Text(
                    "${minMs / 1000}s min · ${maxMs / 1000}s max · " +
                        "starts after ${startupWaitMs / 1000.0} s",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
