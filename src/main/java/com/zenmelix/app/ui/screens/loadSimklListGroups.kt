/*
 * Loads every Simkl custom list at once, one child coroutine per list, and keeps the non-null
 * groups in input order.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.TrackingWrites
import com.zenmelix.app.data.simkl.SimklApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadSimklListGroups(
    lists: List<SimklApi.CustomListInfo>,
    writes: TrackingWrites,
): List<Pair<String, List<Pair<String, SvcEntry>>>> = coroutineScope {
    // Each load catches its own fetch errors, so a failing or empty list is dropped rather than
    // cancelling the others.
    lists.map { info ->
        async { loadSimklListGroup(info, writes) }
    }.awaitAll().filterNotNull()
}
