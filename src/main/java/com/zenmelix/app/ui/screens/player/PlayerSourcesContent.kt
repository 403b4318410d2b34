/*
 * Renders the player's source picker as one scrolling list: a header, then either browsing
 * controls and the stream rows, or an empty state. One stream browser state, built from the
 * streams, optional store and labels, feeds the summary, filter, sort and rows, so they all read
 * the same filtered result. Picking, downloading, retrying and closing are handed back to the
 * caller through callbacks.
 */
package com.zenmelix.app.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.rememberStreamBrowserState
import com.zenmelix.app.ui.components.streamListItems

/**
 * The stream source list shown inside the player. Uses the shared stream browser
 * state for summary, filter, sort, size badges and capsules.
 */
@Composable
fun PlayerSourcesContent(
    title: String,
    streams: List<StreamItem>,
    selectedUrl: String,
    loading: Boolean,
    onPick: (StreamItem) -> Unit,
    onDownload: (StreamItem) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    store: SettingsStore? = null,
    sourceName: String? = null,
    labels: Map<String, String> = emptyMap()
) {
    // The labels map is passed to the state as its addon logos.
    val state = rememberStreamBrowserState(streams = streams, store = store, addonLogos = labels)
    LazyColumn(
        modifier = modifier.fillMaxWidth().testTag("player-source-list"),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        item {
            // The header is shown in every case, with or without streams.
            PlayerSourcesHeader(sourceName, onClose, title, streams, loading, onRetry)
        }
        if (streams.isNotEmpty()) {
            item { SourcesSummary(state) }
            item { SourcesFilter(state) }
            item { SourcesSort(state) }

            // Streams exist here, so an empty result means the current filter hid every one of
            // them.
            if (state.filtered.isEmpty()) {
                item { SourcesNoResults() }
            }

            // Rows come from state.filtered rather than streams, so the filter chosen above
            // applies; selectedUrl marks the current row.
            streamListItems(
                streams = state.filtered,
                onPick = onPick,
                selectedUrl = selectedUrl,
                onDownload = onDownload,
                showSizeBadge = state.showSizeBadges,
                sizeBadgeTop = state.sizeBadgeTop,
                capsuleConfig = state.capsuleConfig
            )
        } else {
            item { SourcesEmpty(loading) }
            // While loading, only the empty indicator shows; retry is offered once loading ends
            // with no streams.
            if (!loading) {
                item { SourcesRetryButton(onRetry) }
            }
        }
    }
}
