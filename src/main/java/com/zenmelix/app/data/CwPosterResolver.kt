package com.zenmelix.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * App-lifetime cache of CW posters keyed by type and meta id.
 *
 * Posters are either primed from data that already carries one, or fetched in
 * the background through [fetcher]. Every resolved entry is cached, and misses
 * are remembered for [MISS_RETRY_MS] so an item isn't fetched again on every
 * request. Concurrent requests for the same item are coalesced.
 *
 * A null [fetcher] leaves the resolver dormant.
 */
object CwPosterResolver {

    /** Fetcher: (addon id, type, meta id) -> poster url, or null when none is found. */
    @Volatile
    var fetcher: (suspend (addonId: String, type: String, metaId: String) -> String?)? = null

    /**
     * Maps "type|metaId" keys to poster URLs. Each change publishes a new immutable map, so
     * collectors see whole snapshots.
     */
    private val _posters = MutableStateFlow<Map<String, String>>(emptyMap())
    val posters: StateFlow<Map<String, String>> = _posters.asStateFlow()

    private fun key(type: String, metaId: String) = "$type|$metaId"

    fun cached(type: String, metaId: String): String? = _posters.value[key(type, metaId)]

    /**
     * Record a poster we already know. A non-blank poster overrides any
     * previously cached value for the same item.
     */
    fun prime(type: String, metaId: String, poster: String?) {
        val p = poster?.takeIf { it.isNotBlank() } ?: return
        val k = key(type, metaId)
        // Skips copying the map when the same poster is already cached.
        if (_posters.value[k] != p) _posters.update { it + (k to p) }
    }

    // Coalescing of running fetches + memory of recent misses.
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val misses = ConcurrentHashMap<String, Long>()
    private const val MISS_RETRY_MS = 10 * 60_000L
    // At most three fetches run at once.
    private val walkGate = Semaphore(3)
    // Lives for the process, independent of any composition.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun request(addonId: String, type: String, metaId: String) {
        if (type.isBlank() || metaId.isBlank()) return
        val k = key(type, metaId)
        // A cached poster, primed or fetched, is never fetched again.
        if (_posters.value.containsKey(k)) return
        val last = misses[k]
        // A miss suppresses retries for 600,000 ms (ten minutes).
        if (last != null && System.currentTimeMillis() - last < MISS_RETRY_MS) return
        // add returns false while a fetch for this key is running, so duplicate requests return
        // here.
        if (!inFlight.add(k)) return
        // With no fetcher, the claim is released and no miss is recorded, so a later request can
        // fetch once one is set.
        val work = fetcher ?: run { inFlight.remove(k); return }
        scope.launch {
            try {
                walkGate.acquire()
                try {
                    // A thrown error or a blank result counts as a miss.
                    val result = runCatching { work(addonId, type, metaId) }
                        .getOrNull()?.takeIf { it.isNotBlank() }
                    if (result != null) {
                        misses.remove(k)
                        _posters.update { it + (k to result) }
                    } else {
                        misses[k] = System.currentTimeMillis()
                    }
                } finally {
                    walkGate.release()
                }
            } finally {
                // Released in the outer finally so a coroutine cancelled while waiting on the gate
                // still frees its key.
                inFlight.remove(k)
            }
        }
    }
}
