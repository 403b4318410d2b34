/*
 * Tries metadata addons in rank order and returns up to ten people from the first one that answers
 * within 15 seconds, otherwise searches cast data.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun StreamRepository.searchPeopleBody(query: String): List<CastMember> {
    val q = query.trim()
    if (q.length < 2) return emptyList()
    // Only consult metadata addons, in rank order.
    for (addon in metaAddonsByRank()) {
        val out = withTimeoutOrNull(15_000) {
            runCatching { api.fetchPersonSearch(addon.baseUrl, q) }.getOrNull()
        }
        // A timeout or failure gives null and moves on, but an empty list still ends the search.
        if (out != null) return out.take(10)
    }
    return searchPeopleFromCast(q)
}
