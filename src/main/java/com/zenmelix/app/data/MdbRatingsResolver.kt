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
 * App-lifetime cache of MDBList ratings for Home cards, keyed by IMDb id.
 *
 * Ratings are fetched in the background through [fetcher] and published in [ratings]. Misses are
 * remembered for [MISS_RETRY_MS], and concurrent requests for one title are coalesced. Nothing is
 * fetched while [settings] holds no MDBList key; a null [fetcher] leaves the resolver dormant.
 */
object MdbRatingsResolver {

    /** Fetcher: IMDb id -> ratings, or null when none are known. */
    @Volatile
    var fetcher: (suspend (imdbId: String) -> MdbListApi.Ratings?)? = null

    /** Read for the API key and for the rating sources the user hid. */
    @Volatile
    var settings: SettingsStore? = null

    private val _ratings = MutableStateFlow<Map<String, MdbListApi.Ratings>>(emptyMap())
    val ratings: StateFlow<Map<String, MdbListApi.Ratings>> = _ratings.asStateFlow()

    fun cached(imdbId: String): MdbListApi.Ratings? = _ratings.value[imdbId]

    /** The sources of [ratings] that are not hidden in settings, in their own order. */
    fun visibleSources(ratings: MdbListApi.Ratings): List<MdbListApi.SourceRating> {
        val hidden = settings?.mdblistDisabledSources.orEmpty()
        return ratings.sources.filter { it.key !in hidden }
    }

    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val misses = ConcurrentHashMap<String, Long>()
    private const val MISS_RETRY_MS = 10 * 60_000L
    // At most three fetches run at once.
    private val gate = Semaphore(3)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun request(imdbId: String) {
        if (!imdbId.startsWith("tt")) return
        if (settings?.mdblistApiKey.isNullOrBlank()) return
        if (_ratings.value.containsKey(imdbId)) return
        val last = misses[imdbId]
        if (last != null && System.currentTimeMillis() - last < MISS_RETRY_MS) return
        if (!inFlight.add(imdbId)) return
        val work = fetcher ?: run { inFlight.remove(imdbId); return }
        scope.launch {
            try {
                gate.acquire()
                try {
                    val result = runCatching { work(imdbId) }.getOrNull()?.takeIf { !it.isEmpty }
                    if (result != null) {
                        misses.remove(imdbId)
                        _ratings.update { it + (imdbId to result) }
                    } else {
                        misses[imdbId] = System.currentTimeMillis()
                    }
                } finally {
                    gate.release()
                }
            } finally {
                inFlight.remove(imdbId)
            }
        }
    }
}
