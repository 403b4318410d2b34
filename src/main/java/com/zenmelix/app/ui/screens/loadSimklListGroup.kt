/*
 * Fetches one Simkl custom list and turns it into a group named after the list, holding up to
 * twenty entries each paired with its type, poster included.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.simkl.SimklApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadSimklListGroup(
    info: SimklApi.CustomListInfo,
    writes: TrackingWrites,
): Pair<String, List<Pair<String, SvcEntry>>>? {
    // A thrown fetch error becomes an empty list, so both failure and an empty list return null.
    val items = runCatching { writes.simklCustomListItems(info.id) }.getOrNull().orEmpty()
    if (items.isEmpty()) return null
    return info.name to items.take(20).map { it.type to SvcEntry(it.key, it.title, it.poster) }
}
