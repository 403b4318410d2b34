/*
 * Renders the down-arrow button for one language in the ordered subtitle list and hands the code
 * with an offset of 1 to the caller's move function.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary

/** Move the language one place down in the priority order. */
@Composable
internal fun SubtitleMoveDownButton(
    selected: MutableState<List<String>>,
    code: String,
    move: (String, Int) -> Unit,
) {
    val position = selected.value.indexOf(code)
    IconButton(
        onClick = { move(code, 1) },
        enabled = position in 0 until selected.value.size - 1,
    ) {
        Icon(
            Icons.Filled.KeyboardArrowDown,
            contentDescription = "Move down",
            tint = if (position < selected.value.size - 1) TextPrimary
                   else TextSecondary.copy(alpha = 0.35f),
        )
    }
}
