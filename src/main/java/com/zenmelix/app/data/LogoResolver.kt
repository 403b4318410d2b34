/*
 * Caches logo URLs by type and meta id in a StateFlow that observers collect. Entries come either
 * directly from prime or from background lookups through the fetcher. A request skips keys that
 * are already cached, already in flight, or that failed less than ten minutes ago. At most three
 * lookups run at once.
 */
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
import kotlinx.coroutines.sync.withPermit

object LogoResolver {
    /**
     * Ten minutes in milliseconds.
     */
    private const val MISS_RETRY_MS = 10L * 60_000

    /**
     * While this is null, request returns without recording anything, so once it is set later the
     * same keys can still be fetched.
     */
    @Volatile
    var fetcher: (suspend (addonId: String?, type: String, metaId: String) -> String?)? = null

    private val _logos = MutableStateFlow<Map<String, String>>(emptyMap())
    val logos: StateFlow<Map<String, String>> = _logos.asStateFlow()

    /**
     * Maps a key to the time its last lookup failed or came back blank.
     */
    private val misses = ConcurrentHashMap<String, Long>()
    /**
     * The atomic add lets only one caller launch a lookup per key.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val walkGate = Semaphore(3)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun key(type: String, metaId: String) = "$type|$metaId"

    fun cached(type: String, metaId: String): String? = _logos.value[key(type, metaId)]

    fun prime(type: String, metaId: String, logo: String?) {
        // Null or blank logos are ignored, so prime never removes an entry.
        val l = logo?.takeIf { it.isNotBlank() } ?: return
        val k = key(type, metaId)
        if (_logos.value[k] == l) return
        _logos.update { it + (k to l) }
    }

    fun request(addonId: String?, type: String, metaId: String) {
        if (type.isBlank() || metaId.isBlank()) return
        val k = key(type, metaId)
        // A cached entry is never fetched again.
        if (_logos.value.containsKey(k)) return
        val missedAt = misses[k]
        // A miss recorded at time 0 blocks further requests until 600,000 ms later.
        if (missedAt != null && System.currentTimeMillis() - missedAt < MISS_RETRY_MS) return
        if (!inFlight.add(k)) return
        val fetch = fetcher
        if (fetch == null) { inFlight.remove(k); return }
        scope.launch {
            try {
                walkGate.withPermit {
                    // A fetcher exception becomes null, so it is recorded as a miss just like a
                    // blank result.
                    val found = runCatching { fetch(addonId, type, metaId) }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                    if (found != null) {
                        misses.remove(k)
                        _logos.update { it + (k to found) }
                    } else {
                        misses[k] = System.currentTimeMillis()
                    }
                }
            } finally {
                // Releasing the key in finally lets later requests retry even if the lookup failed
                // or was cancelled.
                inFlight.remove(k)
            }
        }
    }
}
