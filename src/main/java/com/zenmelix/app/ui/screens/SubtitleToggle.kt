/*
 * Draws a full-width row with a checkbox and the language's display name, and the row adds or
 * removes one code in the shared priority list. Whether the row counts as selected comes from the
 * isSelected argument, not from the list itself. Both the row click and the checkbox flip
 * membership based on that flag.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.SubtitlePreferences
import com.zenmelix.app.ui.theme.Pink
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** Toggle a language in/out of the priority (click anywhere on the row). */
@Composable
internal fun SubtitleToggle(
    code: String,
    isSelected: Boolean,
    selected: MutableState<List<String>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Pink.copy(alpha = 0.06f) else Color.Transparent)
            .clickable {
                // Adding appends the code to the end, so a newly chosen language starts with the
                // lowest priority. Removing drops only the first matching entry.
                selected.value = if (isSelected) selected.value - code
                                 else selected.value + code
            }
            .tvFocusRing(RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = isSelected,
            onCheckedChange = {
                selected.value = if (isSelected) selected.value - code
                                 else selected.value + code
            },
            colors = CheckboxDefaults.colors(
                checkedColor = Pink,
                checkmarkColor = Color.White,
                uncheckedColor = TextSecondary,
            )
        )
        Spacer(Modifier.width(8.dp))
        // Long names are cut to one line with an ellipsis, so the row keeps a single-line height.
        Text(
            SubtitlePreferences.displayName(code),
            color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
