/*
 * Composable header row for the watchlist section of a lazy list, with a bold title on the left
 * and an accent-coloured "See all" link that calls the supplied navigation callback.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary

internal class WatchlistHeader(
    private val palette: AppPalette,
    private val onGoToWatchlist: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope): Unit {
        // There is no bottom padding, so the content below sits directly under the header.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Weight 1f lets the title take all the leftover width, which pushes "See all" to the
            // right edge.
            Text("My Watchlist", Modifier.weight(1f), color = textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Only this label is clickable, so taps on the title do nothing. Its colour comes from
            // the palette accent, not a fixed theme colour.
            Text("See all", Modifier.clickable(onClick = onGoToWatchlist), color = palette.accent, style = MaterialTheme.typography.labelLarge)
        }
    }
}
