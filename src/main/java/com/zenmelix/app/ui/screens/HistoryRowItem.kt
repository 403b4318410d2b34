/*
 * Shows recent searches as a horizontal lazy row of chips inside one outer lazy list item.
 * historyRowContent builds the row's content block. Each run of that block lays out one chip per
 * entry in the history list as it is at that moment.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Row of recent-search chips. The row content is remembered per `query` state
 *  and reads the current `history` list each time it runs. */
internal class HistoryRowItem(
    private val query: MutableState<String>,
    private val history: MutableState<List<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val historyRowOuterPadding = PaddingValues(horizontal = 16.dp)
        val historyRowContentArrangement = Arrangement.spacedBy(8.dp)
        val historyRowSize = Modifier.fillMaxWidth()
        val historyRowContentBlock =
            remember(query) { historyRowContent(history, query) }
        LazyRow(
            modifier = historyRowSize,
            contentPadding = historyRowOuterPadding,
            horizontalArrangement = historyRowContentArrangement,
            content = historyRowContentBlock,
        )
    }
}

internal fun historyRowContent(
    history: MutableState<List<String>>,
    query: MutableState<String>,
): LazyListScope.() -> Unit {
    return {
        // Read once per run, so the count, keys, content types and chips all index the same list.
        val list = history.value
        // Each entry's text serves as its own key, so entries must be distinct.
        val item = HistoryItemKey({ it }, list)
        val contentType = HistoryNullContentType
        items(
            list.size,
            item,
            HistoryItemContentType(contentType, list),
        ) { idx -> with(HistoryChipItem(list, query)) { Content(idx) } }
    }
}
