/*
 * Fans the search out to every enabled addon with a catalog, one coroutine each, so the producer
 * receives a growing merged list as addons finish.
 */
package com.zenmelix.app.data

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope

suspend fun StreamRepository.searchRemoteProgressive(
    query: String,
    type: String?,
    scope: ProducerScope<List<CachedMeta>>,
) {
    val q = query.trim()
    // A blank query emits one empty list and launches nothing.
    if (q.isEmpty()) {
        scope.send(emptyList())
        return
    }
    // Without a type, both movie and series are searched.
    val types = if (type != null) listOf(type) else listOf("movie", "series")
    val resultMap = ConcurrentHashMap<String, CachedMeta>()
    val addons = enabledAddons().filter { it.hasCatalog }
    val jobs = addons.map { addon ->
        scope.launch {
            SearchCollectBlock(scope, resultMap, this@searchRemoteProgressive, addon, types, q)()
        }
    }
    // Suspends until every addon has sent.
    jobs.joinAll()
}
