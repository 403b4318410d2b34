/*
 * Builds the separate rows of the player's source list from a few plain values and a shared
 * StreamBrowserState. The header shows what is playing now and swaps its reload button for a
 * spinner while loading. The summary, addon tabs and quality pills all read the same state, so a
 * tab or pill choice changes the filtered list that the summary counts. The empty, no-result and
 * retry rows are plain messages, and which of them appears is decided by the caller.
 */
package com.zenmelix.app.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.AddonTabs
import com.zenmelix.app.ui.components.QualityPills
import com.zenmelix.app.ui.components.StreamBrowserState
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

// The rows of the player's source list (PlayerSourcesContent): header, summary, addon filter,
// quality choice and the empty, no-result and retry states.

/** Title row: "Sources" with the title and the source playing now, a reload and a close button. */
@Composable
internal fun PlayerSourcesHeader(
    sourceName: String?,
    onClose: () -> Unit,
    title: String,
    streams: List<StreamItem>,
    loading: Boolean,
    onRetry: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts all the width the buttons leave, so a long title ellipsizes
        // instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text("Sources", color = textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(title, color = textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null, empty or blank source name drops the line entirely.
            if (!sourceName.isNullOrBlank()) {
                Text(
                    "Playing from $sourceName",
                    color = LocalPalette.current.accent,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Loading wins over reload: the spinner takes the button's place. With no streams and no
        // loading, there is no reload button at all.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalPalette.current.accent)
            Spacer(Modifier.width(12.dp))
        } else if (streams.isNotEmpty()) {
            IconButton(onClick = onRetry) { Icon(Icons.Filled.Refresh, contentDescription = "Reload sources", tint = textPrimary) }
        }
        // Close is drawn in every state, including while sources load.
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = textPrimary) }
    }
}

/** "12 sources from 3 addons · 4 shown". */
@Composable
internal fun SourcesSummary(state: StreamBrowserState) {
    // The total comes from the "__all__" tab's count. With no such tab it falls back to the
    // filtered size, so the "shown" part is never appended. For example, tabs __all__ 12, A 5, B 4
    // and C 3 with 4 filtered give "12 sources from 3 addons · 4 shown".
    val total = state.tabs.firstOrNull { it.key == "__all__" }?.count ?: state.filtered.size
    // Every tab other than "__all__" counts as one addon, and zero addons leaves out the "from"
    // part.
    val addons = state.tabs.count { it.key != "__all__" }
    val text = buildString {
        // Only exactly 1 takes the singular, so 0 reads "0 sources".
        append("$total source${if (total == 1) "" else "s"}")
        if (addons > 0) append(" from $addons addon${if (addons == 1) "" else "s"}")
        // Appended only when the filter hides some sources; 12 of 12 shown adds nothing.
        if (state.filtered.size != total) append(" · ${state.filtered.size} shown")
    }
    Text(text, color = textSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
}

/** The addon tabs: all sources, or one addon's. */
@Composable
internal fun SourcesFilter(state: StreamBrowserState) {
    // Compact tabs with the same width and 4dp vertical padding as the quality pills row, so the
    // two rows line up.
    AddonTabs(state, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), compact = true)
}

/** The quality pills: narrow the list to one resolution. */
@Composable
internal fun SourcesSort(state: StreamBrowserState) {
    QualityPills(state, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), compact = true)
}

@Composable
internal fun SourcesNoResults() {
    Text(
        "No source matches this filter.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
    )
}

/** No sources yet: a spinner while they load, a notice once loading is over. */
@Composable
internal fun SourcesEmpty(loading: Boolean) {
    // The box centres either state across the full width, with 32dp above and below.
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = LocalPalette.current.accent)
                Text("Looking for sources…", color = textSecondary)
            }
        } else {
            // Reached only once loading is false, so an empty list during a fetch still shows the
            // spinner.
            Text("No sources found for this title.", color = textSecondary)
        }
    }
}

/**
 * An outlined button centred across the width; what it retries is whatever action the caller
 * passes.
 */
@Composable
internal fun SourcesRetryButton(onRetry: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        OutlinedButton(onClick = onRetry) { Text("Retry") }
    }
}
