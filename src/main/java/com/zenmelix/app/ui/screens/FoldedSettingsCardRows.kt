/*
 * Stacks settings entries one after another. A faint 1dp divider, inset 74dp from the start and
 * 16dp from the end, is drawn above each entry's content.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textSecondary

@Composable
internal fun FoldedSettingsCardRows(rows: List<SettingsEntry>) {
  // The divider comes before every entry, including the first. Three entries draw three dividers,
  // and an empty list draws nothing.
  rows.forEachIndexed { _, entry ->
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 74.dp, end = 16.dp)
                .height(1.dp)
                .background(textSecondary.copy(alpha = 0.16f)))
    entry.content()
  }
}
