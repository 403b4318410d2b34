/*
 * Builds the item content lambda for a lazy list row that shows a subtitle language's 1-based
 * rank, its name, and buttons to move it up, move it down or remove it. The index picks the
 * language from subtitleLanguages, while the rank comes from that language's position in the
 * shared selection state. Each button reads the state when it is clicked, edits a copy and writes
 * the copy back, so every row reading the state recomposes with the new order.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.subtitleLanguageName
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textMuted
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Renders a single row in the subtitle language list:
 *   - order index (1-based)
 *   - language name (using [subtitleLanguageName])
 *   - up / down / remove controls.
 */
internal fun SubtitleLanguageOrderRow(
    subtitleLanguages: List<String>,
    selectedLanguages: MutableState<List<String>>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val lang = subtitleLanguages[index]
        val pos = selectedLanguages.value.indexOf(lang)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 24dp width keeps names aligned across rows; if lang is not selected, pos
            // is -1 and this shows 0.
            Text(
                text = "${pos + 1}",
                modifier = Modifier.width(24.dp),
                color = LocalPalette.current.accent,
                fontWeight = FontWeight.Bold,
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            )
            // Weight 1f takes the remaining width and pushes the three buttons to the row's end.
            Text(
                text = subtitleLanguageName(lang),
                modifier = Modifier.weight(1f),
                color = textPrimary,
            )
            // The index is looked up again on click instead of using pos, because the order may
            // have changed since this row was composed.
            androidx.compose.material3.IconButton(
                onClick = {
                    // Swap with the previous entry
                    val list = selectedLanguages.value.toMutableList()
                    val from = list.indexOf(lang)
                    if (from > 0) {
                        // Example: with en, fr, de and lang fr, from is 1 and the result is fr,
                        // en, de.
                        list[from] = list[from - 1]
                        list[from - 1] = lang
                        // Assigning the edited copy, not mutating the old list, is what lets state
                        // readers see the change.
                        selectedLanguages.value = list
                    }
                },
                modifier = Modifier.size(36.dp),
                enabled = pos > 0,
            ) {
                // The tint uses the same pos > 0 test as enabled, so a dimmed arrow matches a
                // disabled button.
                Icon(
                    Icons.Filled.ArrowUpward,
                    contentDescription = "Move up",
                    tint = if (pos > 0) textSecondary else textMuted.copy(alpha = 0.3f),
                )
            }
            // The bounds check stops the last entry, or one not found (-1), from swapping past the
            // end.
            androidx.compose.material3.IconButton(
                onClick = {
                    // Swap with the next entry
                    val list = selectedLanguages.value.toMutableList()
                    val from = list.indexOf(lang)
                    if (from >= 0 && from < list.size - 1) {
                        // Example: with en, fr, de and lang fr, from is 1 and the result is en,
                        // de, fr.
                        list[from] = list[from + 1]
                        list[from + 1] = lang
                        selectedLanguages.value = list
                    }
                },
                modifier = Modifier.size(36.dp),
                enabled = pos < selectedLanguages.value.size - 1,
            ) {
                // The dimmed tint follows the same last-position test as enabled.
                Icon(
                    Icons.Filled.ArrowDownward,
                    contentDescription = "Move down",
                    tint = if (pos < selectedLanguages.value.size - 1) {
                        textSecondary
                    } else {
                        textMuted.copy(alpha = 0.3f)
                    },
                )
            }
            // The list minus operator returns a new list without the first occurrence of lang, and
            // this button is never disabled.
            androidx.compose.material3.IconButton(
                onClick = { selectedLanguages.value = selectedLanguages.value - lang },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    Icons.Filled.Remove,
                    contentDescription = "Remove",
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.error,
                )
            }
        }
    }
