/*
 * Composable lazy-list item shown when the library has nothing to display, with wording that
 * depends on whether a tracking service is linked.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textSecondary

internal class EmptyLibraryMessage(
    private val traktLinked: Boolean,
    private val simklLinked: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope): Unit {
        // The connect hint appears only when neither Trakt nor Simkl is linked. If either one is,
        // the neutral message is shown instead.
        Text(
            if (!traktLinked && !simklLinked)
                "Nothing here yet — add something to your watchlist, or connect Trakt/Simkl above."
            else
                "Nothing here yet — your watchlists and progress will show up once there is something to show.",
            Modifier.padding(horizontal = 16.dp, vertical = 28.dp),
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
