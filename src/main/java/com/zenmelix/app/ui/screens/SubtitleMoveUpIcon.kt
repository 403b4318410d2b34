/*
 * Renders the up-arrow button for one language in the ordered subtitle list and hands the code
 * with an offset of -1 to the caller's move function.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary

/** Move the language one place up in the priority order. */
@Composable
internal fun SubtitleMoveUpButton(
    selected: MutableState<List<String>>,
    code: String,
    move: (String, Int) -> Unit,
) {
    val position = selected.value.indexOf(code)
    IconButton(
        onClick = { move(code, -1) },
        enabled = position > 0,
    ) {
        Icon(
            Icons.Filled.KeyboardArrowUp,
            contentDescription = "Move up",
            tint = if (position > 0) TextPrimary else TextSecondary.copy(alpha = 0.35f),
        )
    }
}
