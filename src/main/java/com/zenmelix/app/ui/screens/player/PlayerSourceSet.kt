/*
 * Merges two lists of stream sources into one list without duplicates. Each item is keyed by a
 * string from identity. Items keep the order in which their key first appears. A later item with
 * the same key replaces the earlier one, except where that would swap a resolved url for an
 * "infohash:" one.
 */
package com.zenmelix.app.ui.screens.player

import com.zenmelix.app.data.StreamItem

fun mergePlayerSourceSet(
    existing: List<StreamItem>,
    incoming: List<StreamItem>,
    includeHeadersInIdentity: Boolean = false
): List<StreamItem> {
    val merged = linkedMapOf<String, StreamItem>()
    existing.forEach { item -> merged[identity(includeHeadersInIdentity, item)] = item }
    incoming.forEach { item ->
        val key = identity(includeHeadersInIdentity, item)
        val current = merged[key]
        // Keep an already resolved source instead of replacing it with a bare infohash placeholder.
        if (current == null || !item.url.startsWith("infohash:", ignoreCase = true) || current.url.startsWith("infohash:", ignoreCase = true)) {
            merged[key] = item
        }
    }
    return merged.values.toList()
}

private fun identity(includeHeaders: Boolean, item: StreamItem): String {
    // A hash, with infoHash taken before resolvedInfoHash, makes the key ignore the url. So two
    // urls for the same torrent file collapse into one.
    val key = (item.infoHash ?: item.resolvedInfoHash)?.lowercase()?.let { hash ->
        "torrent:$hash|${item.fileIdx}|${item.filePath.orEmpty()}"
    } ?: "url:${item.url}|${item.fileIdx}|${item.filePath.orEmpty()}"
    if (!includeHeaders) return key
    // Header names are lowercased and the pairs are sorted, so map order and name case don't
    // change the key; values keep their case.
    val headers = item.headers.entries
        .map { (headerName, value) -> headerName.lowercase() to value }
        .sortedWith(compareBy({ it.first }, { it.second }))
        .joinToString(separator = "\n") { (headerName, value) -> "$headerName:$value" }
    return "$key|headers:$headers"
}
