/*
 * Runs one async load per Trakt list in parallel, waits for all of them, and drops lists that
 * failed or were empty.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.trakt.TraktApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadTraktListGroups(
    lists: List<TraktApi.TraktListInfo>,
    writes: TrackingWrites,
): List<Pair<String, List<Pair<String, SvcEntry>>>> = coroutineScope {
    // Results keep the order of the input lists, not completion order.
    lists.map { info ->
        async { loadTraktListGroup(info, writes) }
    }.awaitAll().filterNotNull()
}
