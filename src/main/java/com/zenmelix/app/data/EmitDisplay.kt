package com.zenmelix.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends the current search display: the primary hits merged with the floor (catalog hits) and
 * the cache seed, ranked for [q] with primary hits first and addons by their meta rank. The lists
 * are read under [stateLock]; the send happens outside it. An empty display is not sent.
 */
internal suspend fun emitDisplay(
    stateLock: Any,
    scope: ProducerScope<List<CachedMeta>>,
    primary: Ref.ObjectRef<List<CachedMeta>>,
    floor: Ref.ObjectRef<List<CachedMeta>>,
    seed: List<CachedMeta>,
    q: String,
    rankByAddonId: Map<String, Int>,
) {
    val display = synchronized(stateLock) {
        SearchSupport.rank(SearchSupport.mergeByIdentity(primary.element, floor.element + seed), q) { meta ->
            if (SearchSupport.isPrimary(meta)) 0 else rankByAddonId[meta.addonId] ?: 2
        }
    }
    if (display.isNotEmpty()) scope.send(display)
}
