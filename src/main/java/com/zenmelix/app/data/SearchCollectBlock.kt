/*
 * Runs one addon's search under a five-second limit, merges hits into the shared map and emits
 * every result gathered so far.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope

internal class SearchCollectBlock(
    private val scope: ProducerScope<List<CachedMeta>>,
    private val resultMap: ConcurrentHashMap<String, CachedMeta>,
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val types: List<String>,
    private val query: String,
) {
    suspend operator fun invoke() {
        // On timeout the addon yields an empty list, dropping catalogs it had already finished.
        val found = withTimeoutOrNull(5000L) {
            SearchAddonTypes(repository, addon, types, query)()
        }.orEmpty()
        for (item in found) {
            // Keys combine addon and meta ids; putIfAbsent keeps the first copy.
            val key = item.addonId + item.meta.id
            resultMap.putIfAbsent(key, item)
        }
        scope.send(resultMap.values.toList())
    }
}
