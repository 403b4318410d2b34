/*
 * Fetches one Trakt list and builds a group named after the list from its first twenty items, or
 * returns null when nothing comes back.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.trakt.TraktApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadTraktListGroup(
    info: TraktApi.TraktListInfo,
    writes: TrackingWrites,
): Pair<String, List<Pair<String, SvcEntry>>>? {
    // Any error from the fetch is caught and treated as an empty list.
    val items = runCatching { writes.traktListItems(info.id) }.getOrNull().orEmpty()
    if (items.isEmpty()) return null
    val entries = items
        .take(20)
        .map { item ->
            item.type to SvcEntry(item.key, item.title)
        }
    return info.name to entries
}
