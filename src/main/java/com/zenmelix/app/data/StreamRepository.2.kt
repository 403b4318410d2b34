package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

class StreamRepository(
    private val db: AppDatabase,
    val api: StremioApi,
    val settings: SettingsStore
) {
    val addons: Flow<List<InstalledAddon>> = db.addonDao().observeAll()
    /**
     * Each value pairs a timestamp with the cached result, for checking against
     * STREAM_RESULT_CACHE_TTL_MS.
     */
    private val streamResultCache = ConcurrentHashMap<String, Pair<Long, StreamResult>>()

    private val searchQueryCache = ConcurrentHashMap<String, SearchSupport.QueryCacheEntry>()

    @Volatile private var catalogCache: List<CachedMeta> = emptyList()

    fun getCatalogCache(): List<CachedMeta> = catalogCache

    // Per-title ids of addons whose stream request already timed out, so the
    // next request for the same title gives them the longer budget.
    private val timedOutLegs = ConcurrentHashMap<String, Set<String>>()

    private fun timedOutLegsFor(titleKey: String): Set<String> =
        timedOutLegs[titleKey] ?: emptySet()

    private fun noteTimedOutLegs(titleKey: String, addonIds: Set<String>) {
        // An empty set means no leg timed out this time, so the title drops back to the short
        // budget on its next request.
        if (addonIds.isEmpty()) {
            timedOutLegs.remove(titleKey)
        } else {
            timedOutLegs[titleKey] = addonIds
        }
        // Cap the map so a long session can't keep a timed-out set for
        // every title ever searched.
        while (timedOutLegs.size > 64) {
            // ConcurrentHashMap iterates in hash order, not insertion order, so the evicted title
            // is arbitrary rather than the oldest. The loop drops entries until at most 64 titles
            // remain.
            val victim = timedOutLegs.keys.firstOrNull() ?: break
            timedOutLegs.remove(victim)
        }
    }

    // The first-party addon and addons that timed out before get the longer budget.
    internal fun streamBudgetMs(addon: InstalledAddon, timedOut: Set<String>): Long {
        val host = addon.baseUrl.toHttpUrlOrNull()?.host
        // A baseUrl that does not parse gives a null host, so it only gets the long budget if its
        // id is in timedOut. The budgets are 45 s versus 20 s.
        return if (host == "hd.exampleapp.example" || addon.id in timedOut) {
            FIRST_PARTY_STREAM_TIMEOUT_MS
        } else {
            STREAM_FETCH_TIMEOUT_MS
        }
    }

    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Keeps the watched-keys flow collected while the repository lives.
        repoScope.launch {
            try {
                db.watchedDao().observeKeys().collect { }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling repoScope in shutdown ends this coroutine instead of
                // being swallowed.
                throw e
            } catch (e: IllegalStateException) {
                // Ignored: collection just stops.
            }
        }
    }

    /**
     * Both scopes are cancelled, so nothing launched in them afterwards will run. The repository
     * is not meant to be reused after this.
     */
    fun shutdown() {
        repoScope.cancel()
        catalogRefreshScope.cancel()
    }

    val continueWatching: Flow<List<PlaybackState>> = db.playbackDao().observeRecent()
        .map { list ->
            val watchedKeys = db.watchedDao().observeKeys().first().toSet()
            list.filterNot { state -> state.itemId in watchedKeys }
        }
    val watchlist: Flow<List<WatchlistItem>> = db.watchlistDao().observeAll()
    val favorites: Flow<List<FavoriteItem>> = db.favoriteDao().observeAll()
    val titleStatuses: Flow<List<TitleStatusItem>> = db.titleStatusDao().observeAll()

    private val _pendingAddonBundle = MutableStateFlow<String?>(null)
    val pendingAddonBundle = _pendingAddonBundle.asStateFlow()
    private val _pendingManifestUrl = MutableStateFlow<String?>(null)
    val pendingManifestUrl = _pendingManifestUrl.asStateFlow()

    @Volatile
    var pendingPlayback: PlaybackRequest? = null

    fun setPendingAddonBundle(link: String) { _pendingAddonBundle.value = link }
    fun clearPendingAddonBundle() { _pendingAddonBundle.value = null }
    fun setPendingManifestUrl(url: String) { _pendingManifestUrl.value = url }
    fun clearPendingManifestUrl() { _pendingManifestUrl.value = null }

    private var catalogRefreshJob: Deferred<List<CatalogRow>>? = null

    private val catalogRefreshLock = Any()

    private val catalogRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * At most four permit holders at once.
     */
    private val addonRequestGate = Semaphore(4)

    private val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    private val mdbRatingsCache = ConcurrentHashMap<String, MdbListApi.Ratings>()

    private val metaCacheRefreshInFlight: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    private val playbackSaveMutex = Mutex()

    private val libraryArtworkCache = ConcurrentHashMap<String, MetaDetail>()

    @Volatile
    private var libraryArtworkBackfillFingerprint: Set<String>? = null

    @Volatile
    private var onWatchlistChanged: (() -> Unit)? = null

    @Volatile
    private var followedMoviesCache: Pair<Long, List<FollowedSeries>>? = null

    @Volatile
    private var followedSeriesCache: Pair<Long, List<FollowedSeries>>? = null

    private val _catalogVisibility = MutableStateFlow(0)

    val catalogVisibility: StateFlow<Int> = _catalogVisibility.asStateFlow()

    // Also persisted so the catalog identity survives a process restart.
    @Volatile
    var pendingCatalog: CatalogRow? = null
        set(value) {
            field = value
            // Setting null clears only the in-memory value. The persisted JSON stays, so
            // persistedPendingCatalogIdentity can still return the last non-null row.
            if (value != null) {
                // The field is already assigned, so a failure to build or store the JSON loses
                // only persistence. The setter never throws.
                runCatching {
                    settings.pendingCatalogJson = JSONObject()
                        .put("addonId", value.addonId)
                        .put("addonName", value.addonName)
                        .put("baseUrl", value.baseUrl)
                        .put("catalogName", value.catalogName)
                        .put("type", value.type)
                        .put("catalogId", value.catalogId)
                        .toString()
                }
            }
        }

    fun persistedPendingCatalogIdentity(): CatalogRow? {
        val json = settings.pendingCatalogJson ?: return null
        // A missing addonId, type or catalogId makes getString throw, which yields null. The other
        // fields fall back to optString's default. Items are not persisted, so the restored row is
        // always empty.
        return runCatching {
            val obj = JSONObject(json)
            CatalogRow(
                obj.getString("addonId"),
                obj.optString("addonName"),
                obj.optString("baseUrl"),
                obj.optString("catalogName"),
                obj.getString("type"),
                obj.getString("catalogId"),
                emptyList<MetaPreview>()
            )
        }.getOrNull()
    }

    @Volatile
    private var pendingTvChannels: List<TvChannelRef> = emptyList()

    @Volatile
    private var pendingTvIndex: Int = 0

    @Volatile
    private var tvRowsMemoryCache: Pair<Long, List<CatalogRow>>? = null

    @Volatile
    private var trailersCache: Pair<Long, Pair<List<TrailerItem>, List<TrailerItem>>>? = null

    private val writeMutex = Mutex()

    private val m3uMemoryCache = ConcurrentHashMap<String, Pair<Long, List<M3uChannel>>>()

    companion object {
        private const val FILLING_REASK_DELAY_MS = 3000L
        private const val FIRST_PARTY_STREAM_TIMEOUT_MS = 45000L
        // 300000 ms is 5 minutes.
        private const val FOLLOWED_CACHE_MS = 300000L
        private const val LOCKED_ADDON_URL_PLACEHOLDER_PATH = "/__exampleapp_encrypted_config_required__"
        private const val M3U_CACHE_TTL_MS = 900000L
        // 21600000 ms is 6 hours.
        private const val MANIFEST_TTL_MS = 21600000L
        private const val MAX_ADDON_URL_LENGTH = 8192
        // 10485760 bytes is 10 MiB.
        private const val MAX_BACKUP_BYTES = 10485760
        private const val MAX_BACKUP_ROWS = 50000
        private const val MAX_BACKUP_SETTINGS = 2000
        private const val MAX_BACKUP_STRING = 32768
        private const val MAX_CACHED_ROW_BYTES = 900000
        private const val MAX_PORTABLE_ADDON_URLS = 1000
        private const val META_CACHE_KEEP_ROWS = 4500
        private const val META_CACHE_MAX_ROWS = 5000
        // 604800000 ms is 7 days. The series TTL below, 86400000 ms, is 1 day.
        private const val META_CACHE_TTL_MOVIE_MS = 604800000L
        private const val META_CACHE_TTL_SERIES_MS = 86400000L
        private const val META_FETCH_TIMEOUT_MS = 15000L
        private const val PRIMARY_SEARCH_TIMEOUT_MS = 8000L
        private const val REMOTE_SEARCH_PROVIDER_TIMEOUT_MS = 5000L
        private const val SEARCH_QUERY_CACHE_MAX_ENTRIES = 50
        private const val SEARCH_QUERY_CACHE_TTL_MS = 600000L
        private const val STREAM_FETCH_TIMEOUT_MS = 20000L
        // 10800000 ms is 3 hours.
        private const val STREAM_RESULT_CACHE_TTL_MS = 10800000L
        private const val SUBTITLE_CACHE_TTL_MS = 21600000L
        private const val TRAILERS_CACHE_TTL_MS = 900000L
        private const val TV_ROWS_TTL_MS = 900000L
    }
}
