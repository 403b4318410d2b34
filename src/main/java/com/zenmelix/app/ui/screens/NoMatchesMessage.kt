/*
 * Shows a centered notice inside a lazy list item saying that no settings match the current search
 * text. The query state is passed in and read on each composition, so the quoted text follows the
 * query as it changes.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.textSecondary

internal class NoMatchesMessage(
    private val settingsQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        Text(
            text = "No settings match \"${settingsQuery.value.trim()}\"",
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 32.dp,
                    vertical = 24.dp
                ),
            color = textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
