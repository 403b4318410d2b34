package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport

// Builds a unique LazyColumn key per stream from url + infoHash; repeated
// combinations get a "#n" suffix so duplicates never share a key.
private fun streamListKeys(streams: List<StreamItem>): List<String> {
    val occurrences = HashMap<String, Int>()
    return streams.map { stream ->
        val base = stream.url + "|" + (stream.infoHash ?: "")
        // Repeats are numbered in list order, so two streams with url "a" and no infoHash get the
        // keys "a|" and "a|#1".
        val idx = occurrences.getOrDefault(base, 0)
        occurrences[base] = idx + 1
        if (idx == 0) base else "$base#$idx"
    }
}

@Composable
fun StreamList(
    streams: List<StreamItem>,
    onPick: (StreamItem) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    selectedUrl: String? = null,
    onDownload: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    showSizeBadge: Boolean = false,
    sizeBadgeTop: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig()
) {
    // Keys are rebuilt only when the streams list changes. They stay index-aligned with streams,
    // which the keys[index] lookup below relies on.
    val keys = remember(streams) { streamListKeys(streams) }
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        val firstStream = streams.firstOrNull()
        // Only the first stream decides whether the header appears. An empty list shows no header
        // and no cards.
        if (firstStream != null && DebridSupport.isResolved(firstStream)) {
            // Every stream key contains "|", so this fixed key can never clash with a card key.
            item(key = "instant_play_header") {
                InstantPlayHeader(streams = streams)
            }
        }
        itemsIndexed(streams, key = { index, _ -> keys[index] }) { _, stream ->
            StreamCard(
                stream = stream,
                selected = stream.url == selectedUrl,
                onClick = { onPick(stream) },
                onDownload = onDownload,
                compact = compact,
                showSizeBadge = showSizeBadge,
                sizeBadgeTop = sizeBadgeTop,
                capsuleConfig = capsuleConfig
            )
        }
    }
}

fun LazyListScope.streamListItems(
    streams: List<StreamItem>,
    onPick: (StreamItem) -> Unit,
    selectedUrl: String? = null,
    onDownload: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    showSizeBadge: Boolean = false,
    sizeBadgeTop: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig()
) {
    // LazyListScope is not composable, so remember is unavailable and the keys are rebuilt on
    // every call.
    val keys = streamListKeys(streams)
    // Header shown above the cards when the first stream is debrid-resolved.
    val firstStream = streams.firstOrNull()
    if (firstStream != null && DebridSupport.isResolved(firstStream)) {
        item(key = "instant_play_header") {
            InstantPlayHeader(streams = streams)
        }
    }
    itemsIndexed(streams, key = { index, _ -> keys[index] }) { _, stream ->
        StreamCard(
            stream = stream,
            selected = stream.url == selectedUrl,
            onClick = { onPick(stream) },
            onDownload = onDownload,
            compact = compact,
            showSizeBadge = showSizeBadge,
            sizeBadgeTop = sizeBadgeTop,
            capsuleConfig = capsuleConfig
        )
    }
}
