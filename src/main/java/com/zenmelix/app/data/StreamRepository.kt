/*
 * Central data layer between the screens, the addon network, the Room database and the settings
 * store. Addon changes (refresh, enable, remove) write the addon table and then call
 * invalidateAddonCaches, so cached catalog, trailer and subtitle data tied to that addon is
 * dropped. Catalog, TV-row and manifest reads go through memory and database caches (manifests six
 * hours, TV rows and trailers 15 minutes) before the network. Stream lookup asks every stream
 * addon in parallel inside a channelFlow and publishes cumulative ranked snapshots under a mutex,
 * while pending debrid rows are handed to a resolver that swaps them in place. Backup import
 * validates every section and replaces tables inside one database transaction, with a settings
 * snapshot kept for rollback.
 */
package com.zenmelix.app.data

import android.util.Base64
import androidx.room.withTransaction
import com.zenmelix.app.data.db.AddonDao
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CatalogCache
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.CustomListItem
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.MetaCacheEntry
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchedRecord
import com.zenmelix.app.data.db.WatchlistDao
import com.zenmelix.app.data.db.WatchlistItem
import com.zenmelix.app.data.debrid.DebridService
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Encode the whole-series episode list as compact JSON for persistence. Null when empty. */
fun encodeEpisodeIds(videos: List<Video>): String? {
    // Each video becomes an object with the one-letter keys i, s, e and t. These keys are the
    // contract with decodeEpisodeIds, so renaming one on either side makes stored lists decode to
    // empty or partial lists.
    if (videos.isEmpty()) return null
    val arr = JSONArray()
    videos.forEach { v ->
        arr.put(JSONObject().apply {
            put("i", v.id); put("s", v.season); put("e", v.episode); put("t", v.title)
        })
    }
    return arr.toString()
}

/** Decode a stored episode list back to [Video]s (id + season/episode + title); empty on bad input. */
fun decodeEpisodeIds(json: String?): List<Video> {
    // Null or blank input returns an empty list without parsing. A malformed string throws inside
    // runCatching, so one bad array loses the whole list instead of failing the caller.
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // An element that is not an object, or that has a missing or blank id, is skipped.
            // Season, episode and title fall back to 0 and the empty string through optInt and
            // optString.
            val id = o.optString("i").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Video(id = id, season = o.optInt("s"), episode = o.optInt("e"), title = o.optString("t"))
        }
    }.getOrDefault(emptyList())
}

/**
 * The series key a playback belongs to. Null for movies (no season/episode) or when no series id is known.
 */
fun seriesKeyForPlayback(state: PlaybackState): String? {
    // A row counts as a movie only when both season and episode are zero or below. One positive
    // value is enough to treat it as an episode.
    if (state.season <= 0 && state.episode <= 0) return null
    // The series id is the first one present: a non-blank imdbId, then the part of videoId before
    // the first colon (only when videoId contains a colon, since substringBefore otherwise returns
    // the whole string), then a non-blank metaId. Example: videoId "tt123:2:5" with no imdbId
    // gives "series|tt123".
    val series = state.imdbId?.takeIf { it.isNotBlank() }
        ?: state.videoId.substringBefore(":").takeIf { it.isNotBlank() && it != state.videoId }
        ?: state.metaId?.takeIf { it.isNotBlank() }
        ?: return null
    return "series|$series"
}

/**
 * Orders streams by debrid rank, then starred sources, then the preferred addon,
 * then source id.
 */
internal fun prioritize(
    starredIds: Set<String>,
    preferredAddonId: String?,
    streams: List<StreamItem>,
): List<StreamItem> {
    // Each later comparator only breaks ties left by the earlier ones. compareByDescending on a
    // Boolean puts true before false, so starred and preferred sources come first within the same
    // debrid rank. sortedWith is stable, so streams equal on all four keys keep their arrival
    // order.
    val rank = compareBy<StreamItem> { DebridSupport.debridRank(it) }
    val starRank = rank.then(compareByDescending<StreamItem> { it.sourceId in starredIds })
    val pinnedRank = starRank.then(compareByDescending<StreamItem> { it.sourceId == preferredAddonId })
    val source = pinnedRank.then(compareBy<StreamItem> { it.sourceId })
    return streams.sortedWith(source)
}

/**
 * Dedupe key for a stream: URL, info hash, file index and file path joined with "|", so an empty
 * part still holds its position. With preserveHeaderVariants, LivePlaybackPolicy.candidateIdentity
 * is appended, which keeps two entries with the same URL apart when that value differs. Without
 * the flag, such entries collapse into one.
 */
internal fun StreamItem.streamIdentity(preserveHeaderVariants: Boolean): String =
    listOf(
        url,
        infoHash.orEmpty(),
        fileIdx?.toString().orEmpty(),
        filePath.orEmpty(),
        if (preserveHeaderVariants) LivePlaybackPolicy.candidateIdentity(this) else "",
    ).joinToString("|")

/**
 * Bookkeeping key for debrid resolution, built from the hash, file index and file path. When
 * DebridSupport.hashFor returns null, the key is the empty string, so every stream without a hash
 * maps to that same key.
 */
internal fun StreamItem.resolutionKey(): String =
    DebridSupport.hashFor(this)?.let { hash ->
        "$hash|${fileIdx?.toString().orEmpty()}|${filePath.orEmpty()}"
    }.orEmpty()

/** [streamIdentity] for callers that hold the stream as an argument. */
internal fun streamIdentity(preserveHeaderVariants: Boolean, stream: StreamItem): String =
    stream.streamIdentity(preserveHeaderVariants)

/**
 * Owns two coroutine scopes on SupervisorJobs, so a failing child does not cancel its siblings.
 * shutdown cancels both, and background work started here stops with them.
 */
class StreamRepository(
    internal val db: AppDatabase,
    val api: StremioApi,
    val settings: SettingsStore
) {
    // Long-lived scope for background work: the eager addons StateFlow, the watched-keys
    // collector, background meta-cache refreshes and warm requests.
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Kept hot from the start, so the splash can read the installed addons as a value.
    val addons: StateFlow<List<InstalledAddon>> = db.addonDao().observeAll()
        .stateIn(repoScope, SharingStarted.Eagerly, emptyList())

    // Holds final stream results keyed type|videoId|preferredAddonId|preserveHeaderVariants, each
    // with the time it was stored. streamResultsFlow emits entries younger than three hours first.
    // Only non-empty results are stored, and entries here are overwritten, never removed.
    private val streamResultCache = ConcurrentHashMap<String, Pair<Long, StreamResult>>()

    // Per-query search cache shared with the search helpers in this package.
    internal val searchQueryCache = ConcurrentHashMap<String, SearchSupport.QueryCacheEntry>()

    // Flat search index of every item in the rows last passed to updateSearchCache, each tagged
    // with its addon. The list is replaced whole and never mutated, so a reader on another thread
    // sees either the old list or the new one. @Volatile makes the new reference visible to that
    // reader.
    @Volatile internal var catalogCache: List<CachedMeta> = emptyList()

    fun getCatalogCache(): List<CachedMeta> = catalogCache

    // Per-title ids of addons whose stream request already timed out, so the
    // next request for the same title gives them the longer budget.
    private val timedOutLegs = ConcurrentHashMap<String, Set<String>>()

    private fun timedOutLegsFor(titleKey: String): Set<String> =
        timedOutLegs[titleKey] ?: emptySet()

    // An empty set removes the title's entry, so an addon that answered in time on the latest
    // request for this title goes back to the normal budget.
    private fun noteTimedOutLegs(titleKey: String, addonIds: Set<String>) {
        if (addonIds.isEmpty()) {
            timedOutLegs.remove(titleKey)
        } else {
            timedOutLegs[titleKey] = addonIds
        }
        // Cap the map so a long session can't keep a timed-out set for
        // every title ever searched.
        while (timedOutLegs.size > 64) {
            // The removed title is whichever key the map's iterator yields first.
            // ConcurrentHashMap keeps no insertion order, so this is not necessarily the oldest
            // title.
            val victim = timedOutLegs.keys.firstOrNull() ?: break
            timedOutLegs.remove(victim)
        }
    }

    // The first-party addon and addons that timed out before get the longer budget.
    internal fun streamBudgetMs(addon: InstalledAddon, timedOut: Set<String>): Long {
        // An unparsable base URL gives a null host and gets the normal 20 s budget, unless its id
        // is in timedOut. The longer budget is FIRST_PARTY_STREAM_TIMEOUT_MS (45 s).
        val host = addon.baseUrl.toHttpUrlOrNull()?.host
        return if (host == "hd.exampleapp.example" || addon.id in timedOut) {
            FIRST_PARTY_STREAM_TIMEOUT_MS
        } else {
            STREAM_FETCH_TIMEOUT_MS
        }
    }

    // Runs once per repository instance; the collector lives as long as repoScope.
    init {
        // Keeps the watched-keys flow collected into WatchedMarks while the repository lives.
        repoScope.launch {
            try {
                // Cancellation is rethrown so shutdown can end this loop. Only
                // IllegalStateException is swallowed; other exception types are not caught here.
                db.watchedDao().observeKeys().collect(WatchedMarksCollector)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IllegalStateException) {
                // Ignored: collection just stops.
            }
        }
    }

    // Cancelling repoScope also stops the eager addons StateFlow, which keeps its last value
    // afterwards. A catalog refresh still in flight is cancelled, and callers awaiting it get a
    // CancellationException.
    fun shutdown() {
        repoScope.cancel()
        catalogRefreshScope.cancel()
    }

    // For each new list of recent rows, reads the current watched keys once with first() and drops
    // rows already marked watched. The watched set is not a live input, so marking a title watched
    // does not re-emit this flow by itself; the change shows on the next playback-table emission.
    val continueWatching: Flow<List<PlaybackState>> = db.playbackDao().observeRecent()
        .map { list ->
            val watchedKeys = db.watchedDao().observeKeys().first().toSet()
            list.filterNot { state -> state.itemId in watchedKeys }
        }
    // The watched-marks key of a saved row, as savePlayback writes it past 90 %.
    private val PlaybackState.itemId: String
        get() = if (season > 0 || episode > 0) WatchedMarks.episodeKey(imdbId ?: videoId.substringBefore(":"), season, episode)
        else WatchedMarks.movieKey(videoId)

    val watchlist: Flow<List<WatchlistItem>> = db.watchlistDao().observeAll()
    val favorites: Flow<List<FavoriteItem>> = db.favoriteDao().observeAll()
    val titleStatuses: Flow<List<TitleStatusItem>> = db.titleStatusDao().observeAll()

    // These hold a link received from outside until a screen takes it. StateFlow lets a screen
    // that starts later still read the last value, and the clear calls reset it to null once
    // handled.
    private val _pendingAddonBundle = MutableStateFlow<String?>(null)
    val pendingAddonBundle = _pendingAddonBundle.asStateFlow()
    private val _pendingManifestUrl = MutableStateFlow<String?>(null)
    val pendingManifestUrl = _pendingManifestUrl.asStateFlow()

    // @Volatile so a request set on one thread is seen by the thread that calls
    // consumePendingPlayback.
    @Volatile
    var pendingPlayback: PlaybackRequest? = null

    fun setPendingAddonBundle(link: String) { _pendingAddonBundle.value = link }
    fun clearPendingAddonBundle() { _pendingAddonBundle.value = null }
    fun setPendingManifestUrl(url: String) { _pendingManifestUrl.value = url }
    fun clearPendingManifestUrl() { _pendingManifestUrl.value = null }

    /** The pending playback request, cleared as it is taken so it starts only once. */
    fun consumePendingPlayback(): PlaybackRequest? = pendingPlayback.also { pendingPlayback = null }

    // The refresh that callers of refreshCatalogRows currently share. It is read and replaced only
    // inside synchronized(catalogRefreshLock).
    private var catalogRefreshJob: Deferred<List<CatalogRow>>? = null

    private val catalogRefreshLock = Any()

    // Kept separate from the caller's scope, so a shared refresh keeps running when the caller
    // that started it is cancelled. shutdown cancels this scope.
    private val catalogRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // At most four addonRequest blocks run at once across the repository. A fifth caller suspends
    // in acquire until a permit is released.
    private val addonRequestGate = Semaphore(4)

    // Maps baseUrl to (fetch time, manifest). cachedManifest treats entries under six hours as
    // fresh and keeps older ones as a fallback for when a refetch fails.
    internal val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    // Misses are stored as an empty Ratings, so an id that returned nothing, or whose lookup
    // failed, is not asked again while the repository lives.
    private val mdbRatingsCache = ConcurrentHashMap<String, MdbListApi.Ratings>()

    // Holds the type|id keys of background meta refreshes in progress. When add returns false, a
    // refresh for that key is already running and the new request is dropped.
    private val metaCacheRefreshInFlight: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    // Serialises savePlayback, so the watched mark, stale-row cleanup and upsert of one save
    // finish before the next save reads the table.
    private val playbackSaveMutex = Mutex()

    // Meta lookups for the artwork backfill, keyed type|metaId. A miss is stored as a MetaDetail
    // with a blank id, which metaFor reads back as null.
    private val libraryArtworkCache = ConcurrentHashMap<String, MetaDetail>()

    // The set of missing-poster keys recorded after the last successful backfill.
    // backfillLibraryArtworkOnce skips work while the current set equals it; the value is null
    // until the first success.
    @Volatile
    private var libraryArtworkBackfillFingerprint: Set<String>? = null

    // Invoked after watchlist writes in toggleWatchlist and setPlavioStatus. It runs after
    // writeMutex is released, on the IO dispatcher.
    @Volatile
    var onWatchlistChanged: (() -> Unit)? = null

    // Each followed cache is a (time stored, list) pair. A list younger than five minutes is
    // returned without any database or network call.
    @Volatile
    private var followedMoviesCache: Pair<Long, List<FollowedSeries>>? = null

    @Volatile
    private var followedSeriesCache: Pair<Long, List<FollowedSeries>>? = null

    // Starts from the revision persisted in settings. setAddonShowOnHome bumps only this flow's
    // value, not settings.catalogVisibilityRevision.
    private val _catalogVisibility = MutableStateFlow(settings.catalogVisibilityRevision)

    val catalogVisibility: StateFlow<Int> = _catalogVisibility.asStateFlow()

    // Also persisted so the catalog identity survives a process restart.
    @Volatile
    var pendingCatalog: CatalogRow? = null
        set(value) {
            // Setting null clears only the field. The last persisted JSON stays, so
            // persistedPendingCatalogIdentity can still return the previous row after a clear.
            field = value
            if (value != null) {
                // A JSON failure is swallowed. The field then already holds the new row while the
                // older persisted value stays in place.
                runCatching {
                    // Only the six identity fields are persisted, not the items. A restored row
                    // therefore comes back with an empty item list until rederivePendingCatalog
                    // finds it again.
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

    // addonId, type and catalogId are required: getString throws for a missing key, and
    // runCatching turns that into null. The name and URL fields default to empty strings, and
    // items are always empty.
    fun persistedPendingCatalogIdentity(): CatalogRow? {
        val json = settings.pendingCatalogJson ?: return null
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
    internal var tvRowsMemoryCache: Pair<Long, List<CatalogRow>>? = null

    @Volatile
    internal var trailersCache: Pair<Long, Pair<List<TrailerItem>, List<TrailerItem>>>? = null

    private val m3uMemoryCache = ConcurrentHashMap<String, Pair<Long, List<M3uChannel>>>()


    // Looks in the cached catalog rows first and only refetches them when no row matches.
    suspend fun rederivePendingCatalog(addonId: String, type: String, catalogId: String): CatalogRow? {
        // Tries the cheapest source first: the in-memory pendingCatalog if its identity matches,
        // then the cached Home rows, then a full refresh. A hit from either lookup is assigned
        // back to pendingCatalog, which also persists it.
        pendingCatalog?.let { row ->
            if (row.addonId == addonId && row.type == type && row.catalogId == catalogId) return row
        }
        // A failing cache read counts as no rows, so it still falls through to the refresh.
        val cached = runCatching { loadCatalogRowsCached() }.getOrElse { emptyList() }
            .firstOrNull { it.addonId == addonId && it.type == type && it.catalogId == catalogId }
        if (cached != null) {
            pendingCatalog = cached
            return cached
        }
        // Both this refresh and the cache read return only rows that pass the Home filters, so a
        // catalog not shown on Home ends as null. A failed refresh also gives null.
        val refreshed = runCatching { refreshCatalogRows() }.getOrElse { emptyList() }
            .firstOrNull { it.addonId == addonId && it.type == type && it.catalogId == catalogId }
        if (refreshed != null) pendingCatalog = refreshed
        return refreshed
    }

    suspend fun addAddonFromUrl(input: String): Result<InstalledAddon> = withContext(Dispatchers.IO) {
        // Validation, kept user preferences and the sort order live in addAddonFromUrlBody.
        addAddonFromUrlBody(input)
    }

    // Overwrites name, version, description, types, resources and configurable from the new
    // manifest, and keeps the old logo when the new manifest has none. Fields set by the user,
    // such as enabled, sortOrder and starred, survive through copy. Any exception, including the
    // missing-addon error, becomes a failed Result.
    suspend fun refreshAddon(id: String): Result<AddonRefreshOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = db.addonDao()
            val addon = dao.getAll().firstOrNull { it.id == id }
                ?: error("Addon not found")
            // The fetch goes through the four-permit gate like every other addon request.
            val manifest = addonRequest {
                api.fetchManifest(addon.baseUrl)
            }
            val old = addon.version
            dao.upsert(
                addon.copy(
                    name = manifest.name,
                    version = manifest.version,
                    description = manifest.description,
                    types = manifest.types.joinToString(","),
                    resources = manifest.resources.joinToString(","),
                    configurable = manifest.configurable,
                    logoUrl = manifest.logo ?: addon.logoUrl
                )
            )
            // The manifest entry and the addon's derived caches are dropped after the write, so
            // the next read refetches instead of serving rows built from the old manifest.
            manifestCache.remove(addon.baseUrl)
            invalidateAddonCaches(id)
            val newVer = manifest.version
            // A blank stored version always reports UpToDate. Example: old "" and new "1.2.0"
            // gives UpToDate("1.2.0"), while "1.1.0" to "1.2.0" gives Updated.
            if (old.isNotBlank() && newVer != old) {
                AddonRefreshOutcome.Updated(oldVersion = old, newVersion = newVer)
            } else {
                AddonRefreshOutcome.UpToDate(version = newVer)
            }
        }
    }

    // The base URL must be read before the delete, because the manifest cache is keyed by URL
    // rather than id. An unknown id still runs the cache invalidation and the catalog-cache
    // delete.
    suspend fun removeAddon(id: String): Unit = withContext(Dispatchers.IO) {
        val base = db.addonDao().getAll().firstOrNull { it.id == id }?.baseUrl
        db.addonDao().deleteById(id)
        base?.let { manifestCache.remove(it) }
        invalidateAddonCaches(id)
        db.catalogCacheDao().deleteByAddonId(id)
    }

    // Unknown ids are ignored. Enabling also runs invalidateAddonCaches, which deletes the addon's
    // persisted catalog rows, so a re-enabled addon's Home rows come from its next fetch.
    suspend fun setAddonEnabled(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        val a = db.addonDao().getAll().find { it.id == id } ?: return@withContext
        db.addonDao().upsert(a.copy(enabled = enabled))
        manifestCache.remove(a.baseUrl)
        invalidateAddonCaches(id)
        if (!enabled) {
            db.catalogCacheDao().deleteByAddonId(id)
        }
    }

    // Drops cached catalog, row, trailer and subtitle data that may come from this addon.
    internal suspend fun invalidateAddonCaches(addonId: String) {
        // Only the search index is filtered to this one addon. The TV-row and trailer memory
        // caches are dropped whole and the subtitle cache is cleared for every addon, so the next
        // read of each refetches everything.
        catalogCache = catalogCache.filterNot { it.addonId == addonId }
        tvRowsMemoryCache = null
        trailersCache = null
        db.catalogCacheDao().deleteByAddonId(addonId)
        db.subtitleCacheDao().clearAll()
    }

    // Maps each addon id to its base URL and enabled flag. Addons whose URL is the locked
    // placeholder are left out unless a rollback asks for them.
    suspend fun exportPortableAddonUrls(includeLockedPlaceholdersForRollback: Boolean = false): Map<String, PortableAddonUrlConfig> = withContext(Dispatchers.IO) {
        db.addonDao().getAll()
            .asSequence()
            .filter {
                // Locked placeholder URLs are only exported for a rollback.
                includeLockedPlaceholdersForRollback || !isLockedAddonUrlPlaceholder(it.baseUrl)
            }
            .associate { it.id to PortableAddonUrlConfig(it.baseUrl, it.enabled) }
    }

    // The Result from restorePortableAddonUrlsBlock is returned as is. Only exceptions it throws
    // are turned into a failure here.
    suspend fun restorePortableAddonUrls(configs: Map<String, PortableAddonUrlConfig>, allowOverwriteForRollback: Boolean = false): Result<Int> {
        // Cancellation is rethrown; any other exception becomes a failed Result.
        try {
        return withContext(Dispatchers.IO) {
            restorePortableAddonUrlsBlock(configs, allowOverwriteForRollback)
        }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    // Unknown ids do nothing. streamResultsFlow reads the starred set fresh on each call, and
    // prioritize ranks starred sources right after debrid rank.
    suspend fun setAddonStarred(id: String, starred: Boolean) = withContext(Dispatchers.IO) {
        val a = db.addonDao().getAll().find { it.id == id } ?: return@withContext
        db.addonDao().upsert(a.copy(starred = starred))
    }

    // Swaps the two stored sortOrder values; if either id is missing, nothing is written. Two
    // equal orders (for example both 3) leave the pair unchanged; normalizeAddonSortOrder can
    // reindex them.
    suspend fun swapAddonOrder(id1: String, id2: String) = withContext(Dispatchers.IO) {
        val dao = db.addonDao()
        val all = dao.getAll()
        val a1 = all.find { it.id == id1 } ?: return@withContext
        val a2 = all.find { it.id == id2 } ?: return@withContext
        val o1 = a1.sortOrder
        val o2 = a2.sortOrder
        dao.upsert(a1.copy(sortOrder = o2))
        dao.upsert(a2.copy(sortOrder = o1))
    }

    /** Reindexes add-ons so each sort order matches its position in the stored list. */
    suspend fun normalizeAddonSortOrder() = withContext(Dispatchers.IO) {
        // Positions follow the order getAll returns. Each row whose sortOrder differs from its
        // index is rewritten, for example stored orders 0, 3, 3, 7 become 0, 1, 2, 3.
        val dao = db.addonDao()
        dao.getAll().forEachIndexed { index, addon ->
            if (addon.sortOrder != index) dao.upsert(addon.copy(sortOrder = index))
        }
    }

    // --- Add-ons ---
    internal suspend fun enabledAddons(): List<InstalledAddon> =
        db.addonDao().getAll().filter { it.enabled }

    suspend fun catalogAddons(): List<InstalledAddon> = withContext(Dispatchers.IO) {
        enabledAddons().filter { it.hasCatalog }
    }

    // --- Trending trailers (movies + TV from add-ons' trend catalogs) ---
    /** Trending titles from the first add-on whose catalogs return any items. */
    suspend fun trendingForTrailers(): List<TrailerItem> = withContext(Dispatchers.IO) {
        val addons = catalogAddons()
        if (addons.isEmpty()) return@withContext emptyList()
        // Addons are tried in repositorySortOrder (meta rank, then user sort order). Later addons
        // are asked only while every earlier one failed or gave nothing.
        val ordered = addons.sortedWith(repositorySortOrder())
        val out = LinkedHashMap<String, TrailerItem>()
        for (addon in ordered) {
            // A manifest or catalog failure skips that addon or type rather than failing the whole
            // call.
            val manifest = runCatching { cachedManifest(addon.baseUrl) }.getOrNull() ?: continue
            for (type in listOf("movie", "series")) {
                // Prefer a catalog whose id mentions "trend", else any catalog of this type
                val catalog = manifest.catalogs.firstOrNull {
                    it.type == type && it.id.lowercase().contains("trend")
                } ?: manifest.catalogs.firstOrNull { it.type == type } ?: continue
                val items = runCatching { api.fetchCatalog(addon.baseUrl, type, catalog.id) }
                    .getOrNull() ?: continue
                for (item in items) {
                    // The key pairs addon id and item id. The same title in both the movie and the
                    // series catalog of one addon is kept once, under the type seen first, which
                    // is movie.
                    val key = "${addon.id}|${item.id}"
                    if (!out.containsKey(key)) {
                        out[key] = TrailerItem(addon.id, addon.baseUrl, type, item)
                    }
                }
            }
            if (out.isNotEmpty()) break
        }
        out.values.toList()
    }

    /** Trending with a 15-minute memory cache, split into movies and series. */
    suspend fun trendingTrailersCached(forceRefresh: Boolean = false): Pair<List<TrailerItem>, List<TrailerItem>> =
        withContext(Dispatchers.IO) {
            // forceRefresh skips the cache check. An empty result is cached too, so a failed fetch
            // is not retried for 15 minutes unless forced or invalidateAddonCaches clears the
            // cache.
            val now = System.currentTimeMillis()
            val cache = trailersCache
            if (!forceRefresh && cache != null && now - cache.first < 15 * 60 * 1000L) {
                return@withContext cache.second
            }
            val all = trendingForTrailers()
            val pair = all.filter { it.type == "movie" } to all.filter { it.type == "series" }
            trailersCache = now to pair
            pair
        }

    suspend fun setAddonShowOnHome(id: String, show: Boolean) {
        withContext(Dispatchers.IO) {
            db.addonDao().setShowOnHome(id, show)
            // Bump the visibility revision so observers of the home rows refresh.
            _catalogVisibility.value = _catalogVisibility.value + 1
        }
    }

    /**
     * Bounds concurrent in-flight requests to user-configured add-on endpoints.
     * Releases the permit once the block has returned or thrown.
     */
    internal suspend fun <T> addonRequest(block: suspend () -> T): T {
        // acquire sits outside the try, so a cancellation while waiting for a permit never
        // releases a permit that was not taken.
        addonRequestGate.acquire()
        try {
            return block()
        } finally {
            addonRequestGate.release()
        }
    }

    /**
     * Single-flight: concurrent callers of the public suspend share ONE refresh.
     * Each caller awaits the same deferred. The job runs on catalogRefreshScope
     * (not the caller's scope), so it is not cancelled together with a caller.
     */
    suspend fun refreshCatalogRows(): List<CatalogRow> {
        // The lock covers only the check-and-start step; await runs outside it, so waiting callers
        // do not hold the monitor. A finished job (isActive false) is replaced, so a call after
        // completion starts a fresh refresh rather than reusing the old result. If the shared job
        // fails, every waiting caller's await throws that exception.
        val job = synchronized(catalogRefreshLock) {
            val existing = catalogRefreshJob
            val current = if (existing != null && existing.isActive) existing else null
            current ?: catalogRefreshScope.async { doRefreshCatalogRows() }.also {
                catalogRefreshJob = it
            }
        }
        return job.await()
    }


    /**
     * True when the catalog cache holds a non-M3U row and the last refresh finished
     * within [maxAgeMs] (15 minutes by default).
     */
    suspend fun isCatalogCacheFresh(maxAgeMs: Long = 900_000L): Boolean =
        withContext(Dispatchers.IO) {
            // A timestamp of zero or less means the catalogs were never refreshed. Example with
            // the default 900 000 ms: a refresh 14 minutes ago passes the age check and one 15
            // minutes ago does not. Even a recent refresh reports stale when the cache holds only
            // m3u rows.
            val ts = settings.homeCatalogsRefreshedAt
            if (ts <= 0L) return@withContext false
            if (System.currentTimeMillis() - ts >= maxAgeMs) return@withContext false
            // A database error reports not fresh, so callers refetch instead of failing.
            try {
                db.catalogCacheDao().getAll().any { row ->
                    // M3U rows don't count (see hasCachedHomeRows).
                    row.addonId != "m3u"
                }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * True when [catalog_cache] holds any ADD-ON rows.
     *
     * M3U-only rows do NOT count.
     */
    suspend fun hasCachedHomeRows(): Boolean = withContext(Dispatchers.IO) {
        // Unlike isCatalogCacheFresh, there is no age check and no settings read, only the
        // presence of rows.
        try {
            db.catalogCacheDao().getAll().any { row ->
                row.addonId != "m3u"  // ignore persisted M3U/live-TV rows
            }
        } catch (e: Exception) {
            false
        }
    }

	/**
	 * Fetches rows from every enabled addon, brings the catalog cache in step with the
	 * result, merges back cached rows the fetch didn't produce, and returns the Home rows,
	 * enriched and sorted by preference.
	 */
	private suspend fun doRefreshCatalogRows(): List<CatalogRow> =
		withContext(Dispatchers.IO) {
			val installed = enabledAddons()
			// fetchAllAddonRows fills these shared sets concurrently, hence the concurrent key
			// sets. homeFetchedAddonIds is what the Home provider is chosen from further down.
			val fetchedAddonIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			val homeFetchedAddonIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			// Catalog keys fetched successfully this pass; "addonId|*" covers a whole addon.
			val successfullyFetchedKeys =
				java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			// Catalog keys whose fetch failed this pass; their cached rows serve as fallback.
			val failedFetchKeys = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
			val anyFailed = java.util.concurrent.atomic.AtomicBoolean(false)
			// Addons whose unfiltered fetch failed; any entry holds back the refresh timestamp.
			val failedUnfiltered =
				java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

			// Fetch rows from all enabled addons, filling the sets above.
			val rows =
				coroutineScope {
					// Runs inside coroutineScope, so every per-addon fetch has finished and the
					// shared sets are final before the reconciliation below reads them.
					fetchAllAddonRows(installed, this@StreamRepository, fetchedAddonIds, homeFetchedAddonIds, successfullyFetchedKeys, anyFailed, java.util.concurrent.ConcurrentHashMap.newKeySet(), failedFetchKeys)
				}
			// Drop duplicate catalogs; addonId|type|catalogId identifies a row.
			val deduped =
				rows.distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }

			// Taken once, so every upserted row and the refresh timestamp carry the same value.
			val now = System.currentTimeMillis()
			// Fresh rows by cache key.
			val rowByKey = deduped.associateBy { "${it.addonId}|${it.type}|${it.catalogId}" }
			// Read the prior cache; if that fails, prune oversized entries and go on without it.
			val cached =
				try {
					db.catalogCacheDao().getAll()
				} catch (e: CancellationException) {
					throw e
				} catch (e: Exception) {
					pruneOversizedCache()
					emptyList()
				}
			// For addons fetched this pass, delete cached keys that got no fresh row when the
			// whole addon succeeded, the key's fetch didn't fail, or the key succeeded.
			for (row in cached) {
				if (!fetchedAddonIds.contains(row.addonId)) continue
				val key = row.key
				val superAuthoritative = successfullyFetchedKeys.contains("${row.addonId}|*")
				val notFailed = !superAuthoritative && !failedFetchKeys.contains(key)
				// Example for fetched addon A whose key A|movie|top got no fresh row. If "A|*"
				// succeeded, the row is deleted. If the key is in failedFetchKeys and "A|*" did
				// not succeed, the row survives and is restored below. If neither set mentions it,
				// notFailed is true and the row is deleted.
				if ((superAuthoritative || notFailed || successfullyFetchedKeys.contains(key)) && !rowByKey.containsKey(key)) {
					db.catalogCacheDao().deleteByKey(key)
				}
			}
			// Each row's items are capped by cappedItemsJson to the same 900 000-byte figure
			// passed to pruneOversized.
			if (deduped.isNotEmpty()) {
				db.catalogCacheDao().upsertAll(
					deduped.map { r ->
						CatalogCache(
							key = "${r.addonId}|${r.type}|${r.catalogId}",
							addonId = r.addonId,
							addonName = r.addonName,
							baseUrl = r.baseUrl,
							type = r.type,
							catalogId = r.catalogId,
							catalogName = r.catalogName,
							itemsJson = cappedItemsJson(r.items),
							fetchedAt = now,
						)
					},
				)
			}
			// Advance the refresh timestamp only when some key succeeded and nothing failed.
			if (successfullyFetchedKeys.isNotEmpty() && failedUnfiltered.isEmpty() && !anyFailed.get()) {
				// A pass with any failure keeps the old timestamp, so isCatalogCacheFresh keeps
				// reporting stale and the next call refetches.
				settings.setHomeCatalogsRefreshedAt(now)
			}

			// Restore cached rows the fresh set didn't produce: keys not fetched successfully
			// this pass, whose addon wasn't fetched or whose fetch failed, for installed addons.
			val restored =
				cached
					.filter { row ->
						rowByKey.containsKey(row.key).not() &&
							successfullyFetchedKeys.contains(row.key).not() &&
							(row.addonId !in fetchedAddonIds || row.key in failedFetchKeys) &&
							installed.any { it.id == row.addonId }
					}.map { row ->
						CatalogRow(
							addonId = row.addonId,
							addonName = row.addonName,
							baseUrl = row.baseUrl,
							catalogName = row.catalogName,
							type = row.type,
							catalogId = row.catalogId,
							items = CatalogCodec.decodeMetas(row.itemsJson),
						)
					}

			val byAddonId = installed.associateBy { it.id }
			// Resolve the Home provider from the addons with fresh Home catalogs.
			val homeCandidates =
				installed.filter { homeFetchedAddonIds.contains(it.id) }
			// Only one addon's rows reach Home: the user's chosen provider if it produced Home
			// catalogs this pass, else the best-ranked addon that did. When none did, providerId
			// is null and rows from every addon pass.
			val providerId = resolveHomeProviderId(homeCandidates)
			// Fresh first, restored after — a refreshed row wins over its cached copy.
			val merged =
				(deduped + restored)
					.distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }
			// Also drops rows whose addon is no longer in installed, and applies each catalog's
			// Home visibility from settings.
			val homeRows =
				merged
					.filter { row ->
						if (providerId != null && row.addonId != providerId) return@filter false
						val a =
							byAddonId[row.addonId]
								?: return@filter false
						settings.isCatalogOnHome(row.addonId, row.catalogId, a.showOnHome, row.type)
					}
			// The search index is rebuilt from the Home rows only, so search() does not find items
			// from catalogs hidden from Home.
			updateSearchCache(homeRows)
			// Enrich the Home rows, then order them by preference.
			sortRowsByPreference(enrichRowsWithMdb(homeRows), byAddonId)
		}

	// Returns Any so the DAO result and the Unit from the catch share one type; the callers here
	// ignore the value.
	suspend fun pruneOversizedCache(): Any =
		withContext(Dispatchers.IO) {
			// Best-effort: failures are ignored.
			try {
				db.catalogCacheDao().pruneOversized(maxBytes = 900_000)
			} catch (e: Exception) {
				Unit
			}
		}

    /** One choice per enabled addon that offers catalogs, holding its distinct non-tv catalogs. */
    suspend fun homeCatalogChoices(): List<HomeCatalogChoice> = withContext(Dispatchers.IO) {
        val enabled = enabledAddons()
        val out = ArrayList<HomeCatalogChoice>()
        for (addon in enabled.sortedWith(compareBy<InstalledAddon> { metaRank(it) }.thenBy { it.id })) {
            // On a cache miss or failed fetch, refreshManifest clears the entry and fetches once
            // more. An addon whose manifest still cannot be loaded is left out.
            val manifest = cachedManifest(addon.baseUrl) ?: refreshManifest(addon.baseUrl) ?: continue
            if (!manifest.resources.contains("catalog")) continue
            // tv catalogs are left out of the Home choices, and a catalog listed twice with the
            // same type and id is kept once.
            val catalogs = manifest.catalogs
                .filter { it.type != "tv" }
                .distinctBy { "${it.type}|${it.id}" }
            if (catalogs.isEmpty()) continue
            out.add(HomeCatalogChoice(addon.id, addon.name, addon.showOnHome, catalogs))
        }
        out
    }

    // The saved choice wins only if it is among the given candidates. Otherwise the lowest
    // metaRank wins, with ties broken by id; for example, candidates ranked 2 and 1 give the
    // rank-1 addon.
    private fun resolveHomeProviderId(enabled: List<InstalledAddon>): String? {
        if (enabled.isEmpty()) return null
        settings.getHomeMetaProviderAddonId()?.let { wanted ->
            if (enabled.any { it.id == wanted }) return wanted
        }
        return enabled.minWithOrNull(compareBy<InstalledAddon> { metaRank(it) }.thenBy { it.id })?.id
    }

    /** Addon used for home metadata. Matches Settings; falls back to first catalog choice. */
    suspend fun homeMetaProviderId(): String? = withContext(Dispatchers.IO) {
        val choices = homeCatalogChoices()
        val wanted = settings.getHomeMetaProviderAddonId()
        if (wanted != null && choices.any { it.addonId == wanted }) return@withContext wanted
        choices.firstOrNull()?.addonId
    }

    suspend fun loadCatalogRowsCached(): List<CatalogRow> = withContext(Dispatchers.IO) {
        try {
            val enabled = enabledAddons()
            val byId = enabled.associateBy { it.id }
            // Home rows come from a single metadata provider, picked among addons with cached non-tv catalogs.
            val cacheAll = db.catalogCacheDao().getAll()
            // Provider candidates are the enabled addons with at least one cached non-tv row, not
            // addons fetched this session.
            val metaCandidates = enabled
                .filter { addon -> cacheAll.any { it.addonId == addon.id && it.type != "tv" } }
            val providerId = resolveHomeProviderId(metaCandidates)
            val filtered = cacheAll
                .filter { entry ->
                    if (providerId != null && entry.addonId != providerId) return@filter false
                    val addon = byId[entry.addonId] ?: return@filter false
                    settings.isCatalogOnHome(entry.addonId, entry.catalogId, addon.showOnHome, entry.type)
                }
                .map { entry ->
                    CatalogRow(
                        entry.addonId,
                        entry.addonName,
                        entry.baseUrl,
                        entry.catalogName,
                        entry.type,
                        entry.catalogId,
                        CatalogCodec.decodeMetas(entry.itemsJson),
                    )
                }
                .filter { it.items.isNotEmpty() }
                .distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }
            // Rows with no decoded items were dropped above. Unlike the refresh path, these rows
            // are not enriched with ratings, so the cached view shows only the ratings already
            // stored.
            updateSearchCache(filtered)
            sortRowsByPreference(filtered, enabled.associateBy { it.id })
        } catch (_: Exception) {
            // Reading the cache failed: prune oversized entries and show no rows.
            pruneOversizedCache()
            emptyList()
        }
    }

    // ─── Catalog / TV rows ────────────────────────────────────────────────────────

    /**
     * Fetch live TV rows. Rows held in memory are reused for 15 minutes; freshly
     * fetched rows are written to the database cache before being returned.
     */
    suspend fun loadTvRows(): List<CatalogRow> = withContext(Dispatchers.IO) {
        // A memory entry younger than 15 minutes returns without any network call. An empty fetch
        // is neither kept in memory nor written, so the next call fetches again.
        val now = System.currentTimeMillis()
        tvRowsMemoryCache?.let { (cachedAt, cachedRows) ->
            if (now - cachedAt < 900_000L) return@withContext cachedRows
        }
        val addons = enabledAddons().filter { it.hasCatalog }
        val rows = collectTvRows(this@StreamRepository, addons)
        if (rows.isEmpty()) return@withContext rows
        val fetchedAt = System.currentTimeMillis()
        // A failed database write still keeps the rows in memory.
        runCatching {
            // Rows are upserted by key without deleting older ones first, so a TV catalog that
            // disappeared from an addon keeps its older cached row.
            db.catalogCacheDao().upsertAll(rows.map { row ->
                CatalogCache(
                    "${row.addonId}|${row.type}|${row.catalogId}",
                    row.addonId, row.addonName, row.baseUrl, row.type, row.catalogId, row.catalogName,
                    cappedItemsJson(row.items), fetchedAt
                )
            })
        }
        tvRowsMemoryCache = fetchedAt to rows
        rows
    }

    /**
     * Reads the TV rows from the database cache only — live catalogs of enabled addons,
     * without empty rows and deduplicated, no network.
     */
    suspend fun loadTvRowsCached(): List<CatalogRow> = withContext(Dispatchers.IO) {
        // Ignores the memory cache and any age limit. Any database or decode failure gives an
        // empty list.
        try {
            val enabledIds = enabledAddons().map { it.id }.toSet()
            db.catalogCacheDao().getAll()
                .filter { it.addonId in enabledIds && isLiveCatalog(it.type, it.catalogId, it.catalogName) }
                .map { c ->
                    CatalogRow(c.addonId, c.addonName, c.baseUrl, c.catalogName, c.type, c.catalogId,
                        CatalogCodec.decodeMetas(c.itemsJson))
                }
                .filter { it.items.isNotEmpty() }
                .distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }
        } catch (_: Exception) { emptyList() }
    }

    // Replaces the index whole, so passing an empty list empties search.
    private fun updateSearchCache(rows: List<CatalogRow>) {
        catalogCache = rows.flatMap { row -> row.items.map { CachedMeta(row.addonId, row.addonName, row.baseUrl, it) } }
    }

    // ─── Search ───────────────────────────────────────────────────────────────────

    fun search(query: String, type: String? = null): List<CachedMeta> {
        // Case-insensitive substring match on the name only; for example, "ring" matches "The Lord
        // of the Rings". Repeats of the same meta id from the same addon are removed, and at most
        // 100 hits are returned in row order.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val results = catalogCache
            .filter { (type == null || it.meta.type == type) && it.meta.name.lowercase().contains(q) }
            .distinctBy { it.meta.id + it.addonId }
            .take(100)
        return results
    }

    fun searchRemoteProgressive(query: String, type: String? = null): Flow<List<CachedMeta>> = channelFlow {
        // Each addon's searchable catalogs are queried at once; every send is the cumulative list.
        searchRemoteProgressive(query, type, this)
    }

    // last() waits for the flow to finish and throws NoSuchElementException if it emitted nothing.
    suspend fun searchRemote(query: String, type: String? = null): List<CachedMeta> =
        searchRemoteProgressive(query, type).last()

    /**
     * Search backed only by the local catalog cache — no network calls.
     * Loads the cached catalog rows first when the search cache is still empty.
     */
    suspend fun searchLocalOnly(query: String, type: String? = null): List<CachedMeta> = withContext(Dispatchers.IO) {
        // Loading the cached rows fills catalogCache through updateSearchCache. A failure there is
        // ignored, and search runs over whatever index exists.
        if (getCatalogCache().isEmpty()) {
            runCatching { loadCatalogRowsCached() }
        }
        val catalogHits = search(query, type)
        rankSearchResults(catalogHits, query)
    }

    suspend fun searchPrimary(query: String, type: String?): List<CachedMeta> {
        // Queries shorter than two characters after trimming return nothing. The whole lookup is
        // capped at 8 s; a timeout gives null, which orEmpty turns into an empty list. With a TMDb
        // key set, searchPrimaryTmdb answers; otherwise the keyless endpoint's JSON is parsed.
        val q = query.trim()
        if (q.length < 2) return emptyList()
        return try {
            withTimeoutOrNull(8_000L) {
                val tmdbApiKey = settings.tmdbApiKey?.takeIf { it.isNotBlank() }
                if (tmdbApiKey != null) coroutineScope { searchPrimaryTmdb(tmdbApiKey, q, type) }
                else parsePrimarySearchPayload(BoundedHttp.get(SearchSupport.keylessSearchUrl(q)), type)
            }.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    // The payload's "tv" type is reported as "series"; a "tv" filter also accepts "series".
    private fun parsePrimarySearchPayload(text: String, type: String?): List<CachedMeta> {
        // Missing keys, JSON null and blank strings all read as null.
        fun str(obj: JSONObject, key: String): String? =
            if (obj.isNull(key)) null else obj.optString(key).takeUnless { it.isBlank() }

        val array = JSONObject(text).optJSONArray("results") ?: return emptyList()
        val list = ArrayList<CachedMeta>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = str(obj, "id") ?: continue
            // Example: type "tv" becomes "series", and a missing type becomes "movie"; the Elvis
            // operator applies only inside the else branch.
            val metaType = if (str(obj, "type") == "tv") "series" else str(obj, "type") ?: "movie"
            // && binds tighter than ||. The test passes with no filter, on an exact match, or with
            // a "tv" filter and a series result.
            if (type == null || metaType == type || type == "tv" && metaType == "series") {
                val genresArray = obj.optJSONArray("genres")
                val genres = if (genresArray == null) {
                    emptyList()
                } else {
                    buildList {
                        for (j in 0 until genresArray.length()) {
                            genresArray.optString(j).takeUnless { it.isBlank() }?.let { add(it) }
                        }
                    }
                }
                // releaseInfo falls back to year, the name falls back to the id, and popularity
                // defaults to 0.0.
                val preview = MetaPreview(
                    id,
                    metaType,
                    str(obj, "name") ?: id,
                    str(obj, "poster"),
                    str(obj, "background"),
                    str(obj, "logo"),
                    str(obj, "description"),
                    str(obj, "releaseInfo") ?: str(obj, "year"),
                    str(obj, "imdbRating"),
                    genres,
                    obj.optDouble("popularity", 0.0)
                )
                // Every hit is tagged with a fixed source id and the base URL from
                // AppConfig.pmetaDoor() instead of an installed addon.
                list.add(CachedMeta("plavio-primary-search", "Plavio Search", AppConfig.pmetaDoor(), preview))
            }
        }
        return list
    }

    // flowOn moves the producer to IO, so the flow can be collected from the main thread.
    fun searchProgressiveUnion(query: String, type: String? = null): Flow<List<CachedMeta>> = channelFlow {
        // Primary hits and the local catalog floor, merged and ranked as they arrive, with the
        // query cache and a spelling retry (StreamRepositorySearchProgressiveUnion).
        StreamRepositorySearchProgressiveUnion(query, this@StreamRepository, type).invoke(this)
    }.flowOn(Dispatchers.IO)

    // Suspends until every stage of the union flow has finished; last() throws if nothing was
    // emitted.
    suspend fun searchAll(query: String, type: String? = null): List<CachedMeta> =
        searchProgressiveUnion(query, type).last()

    suspend fun loadPopularTitles(limit: Int = 10): List<CachedMeta> = withContext(Dispatchers.IO) {
        loadPopularTitles(this@StreamRepository, limit)
    }

    // Zero or one result skips ranking. The per-hit weight passed to SearchSupport.rank is 0 for
    // primary-search hits, the addon's metaRank (0 to 2) for enabled addons, and 2 for any other
    // addon.
    private suspend fun rankSearchResults(results: List<CachedMeta>, query: String): List<CachedMeta> {
        if (results.size < 2) return results
        val addonRank: Map<String, InstalledAddon> = try {
            enabledAddons().associateBy { it.id }
        } catch (e: Exception) {
            emptyMap()
        }
        return SearchSupport.rank(results, query) { meta ->
            if (SearchSupport.isPrimary(meta)) 0 else addonRank[meta.addonId]?.let { metaRank(it) } ?: 2
        }
    }

    // A cached manifest stays fresh for six hours; if a new fetch fails, the older one (or null) is returned.
    internal suspend fun cachedManifest(baseUrl: String): AddonManifest? {
        // stale is captured before the freshness check, so a failed refetch can still return an
        // expired manifest. An entry leaves the cache only through refreshManifest,
        // clearManifestCache or the addon change paths.
        val now = System.currentTimeMillis()
        val stale = manifestCache[baseUrl]?.second
        // Fresh means younger than six hours (21 600 000 ms).
        manifestCache[baseUrl]?.let { (at, manifest) -> if (now - at < 6 * 60 * 60_000L) return manifest }
        val manifest = try {
            addonRequest { api.fetchManifest(baseUrl) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return stale
        }
        // The stored time is the moment before the request started, so the six hours count from
        // then.
        manifestCache[baseUrl] = now to manifest
        return manifest
    }

    // The entry is removed first, so a failed fetch returns null here instead of the old manifest.
    suspend fun refreshManifest(baseUrl: String): AddonManifest? {
        manifestCache.remove(baseUrl)
        return cachedManifest(baseUrl)
    }

    /** Drop the in-memory manifest cache. */
    fun clearManifestCache() {
        manifestCache.clear()
    }

    // A null meta from the addon skips enrichment. On an enrichment failure, enrichFromTmdb
    // returns the addon's meta unchanged.
    suspend fun getMeta(baseUrl: String, type: String, id: String): MetaDetail? = withContext(Dispatchers.IO) {
        api.fetchMeta(baseUrl, type, id)?.let { enrichFromTmdb(it) }
    }

    /** TMDb enrichment when enabled, a TMDb key is set and the selected sets allow it; falls back to [meta] on failure. */
    internal suspend fun enrichFromTmdb(meta: MetaDetail): MetaDetail {
        // Toggles are read fresh on each call, so changed settings apply to the next lookup
        // without a restart.
        if (!settings.tmdbEnrichmentActive) return meta
        val apiKey = settings.tmdbApiKey ?: return meta
        val toggles = TmdbClient.EnrichToggles(
            artwork = settings.tmdbEnrichArtwork,
            basicInfo = settings.tmdbEnrichBasicInfo,
            details = settings.tmdbEnrichDetails,
            credits = settings.tmdbEnrichCredits,
            productions = settings.tmdbEnrichProductions,
            networks = settings.tmdbEnrichNetworks,
            episodes = settings.tmdbEnrichEpisodes,
        )
        return runCatching { TmdbClient.enrichMeta(apiKey, meta, toggles) }.getOrDefault(meta)
    }
    // Ids not starting with "tt" are never sent. A cached empty Ratings returns null without a
    // network call, so a known miss costs nothing. A failed call is remembered the same way.
    suspend fun mdbRatings(imdbId: String): MdbListApi.Ratings? {
        val key = settings.mdblistApiKey ?: return null
        if (!imdbId.startsWith("tt")) return null
        mdbRatingsCache[imdbId]?.let { return it.takeIf { r -> !r.isEmpty } }
        val ratings = runCatching { MdbListApi(key).ratings(imdbId) }.getOrNull()
        mdbRatingsCache[imdbId] = ratings ?: MdbListApi.Ratings()
        return ratings
    }

    // Only previews with a blank rating and an IMDb-style id are looked up, at most maxFetches of
    // them, all in parallel; each lookup still goes through mdbRatings' cache. Previews beyond the
    // limit keep their blank rating.
    internal suspend fun enrichPreviewsWithMdb(
        previews: List<MetaPreview>,
        maxFetches: Int = 24,
    ): List<MetaPreview> {
        if (settings.mdblistApiKey == null) return previews
        val ids = previews.filter { it.imdbRating.isNullOrBlank() && it.id.startsWith("tt") }
        if (ids.isEmpty()) return previews
        // coroutineScope waits for every async. mdbRatings absorbs lookup failures in runCatching,
        // so one bad id does not cancel the others.
        val results = coroutineScope {
            ids.take(maxFetches).map { p ->
                async { p.id to mdbRatings(p.id) }
            }.awaitAll().toMap()
        }
        return previews.map { p ->
            val imdb = results[p.id]?.imdb
            if (p.imdbRating.isNullOrBlank() && imdb != null) {
                // One decimal with a dot, so 8.14 becomes "8.1".
                p.copy(imdbRating = String.format(Locale.US, "%.1f", imdb))
            } else {
                p
            }
        }
    }

    // A shared budget of 24 spreads over the rows in order. Each row may use what remains, and the
    // budget drops by that row's count of candidate previews (capped at 24), even when some were
    // served from the cache. Example: rows with 10, 20 and 5 candidates fetch 10, then 14 of 20,
    // then nothing.
    private suspend fun enrichRowsWithMdb(rows: List<CatalogRow>): List<CatalogRow> {
        if (settings.mdblistApiKey == null) return rows
        var budget = 24
        return rows.map { row ->
            if (budget <= 0) return@map row
            val enriched = enrichPreviewsWithMdb(row.items, budget)
            val used = row.items.count { it.imdbRating.isNullOrBlank() && it.id.startsWith("tt") }
            budget -= used.coerceAtMost(24)
            row.copy(items = enriched)
        }
    }

    /**
     * Addons allowed to supply metadata for [type] ("movie" / "series"): installed+enabled,
     * declares the `meta` resource, and advertises the type (empty types list = any).
     * Preference order: addon matching [hintBaseUrl] → PlavioMeta → Cinemeta → rest.
     */
    suspend fun metaAddonsFor(type: String, hintBaseUrl: String? = null): List<InstalledAddon> =
        withContext(Dispatchers.IO) {
            // A blank types string yields an empty set, which admits the addon for any type.
            // sortedWith is stable, so addons tied on hint and metaRank keep the order getAll
            // returned.
            enabledAddons()
                .filter { a ->
                    if (!a.hasMeta) return@filter false
                    val types = addonTypes(a)
                    types.isEmpty() || type in types
                }
                .sortedWith(
                    compareByDescending<InstalledAddon> { a -> a.baseUrl == hintBaseUrl }
                        .thenBy { a -> metaRank(a) },
                )
        }

    // Example: " movie, series,," gives the set {"movie", "series"}.
    internal fun addonTypes(a: InstalledAddon): Set<String> =
        a.types.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** PlavioMeta (first) → Cinemeta (second) → other meta addons (last). */
    internal fun metaRank(a: InstalledAddon): Int = when {
        isPlavioMeta(a) -> 0
        isCinemeta(a) -> 1
        else -> 2
    }

    // indexOf follows the key order of the map built from the enabled list. A row whose addon is
    // missing gets preference 2 and index -1, so it sorts first among the other rank-2 rows.
    private fun sortRowsByPreference(
        rows: List<CatalogRow>,
        enabled: Map<String, InstalledAddon>,
    ): List<CatalogRow> {
        // Source preference first, then the addon's position in [enabled].
        return rows.sortedWith(
            compareBy<CatalogRow> { catalogSourcePreference(it, enabled) }
                .thenBy { enabled.keys.indexOf(it.addonId) },
        )
    }

    // A row's source preference is its addon's meta rank; unknown addons rank last (2).
    private fun catalogSourcePreference(row: CatalogRow, enabled: Map<String, InstalledAddon>): Int =
        enabled[row.addonId]?.let { metaRank(it) } ?: 2

    // Meta rank first, then the user's addon order.
    private fun repositorySortOrder(): Comparator<InstalledAddon> = ByRankThenSortOrder(MetaRankComparator(this))

    // The substring checks on id and URL come first; only then is the URL's host compared exactly
    // with the configured door's host. An unparsable URL on either side gives false.
    private fun isPlavioMeta(a: InstalledAddon): Boolean {
        if (a.id.contains("plaviometa", ignoreCase = true)) return true
        if (a.id.contains("plavio.catalogs", ignoreCase = true)) return true
        if (a.baseUrl.contains("plaviometa", ignoreCase = true)) return true
        if (a.baseUrl.contains("meta.plavio.site", ignoreCase = true)) return true
        // Otherwise match the host exactly against the configured PlavioMeta door.
        val host = a.baseUrl.toHttpUrlOrNull()?.host ?: return false
        val door = AppConfig.pmetaDoor().toHttpUrlOrNull()?.host ?: return false
        return host.equals(door, ignoreCase = true)
    }

    private fun isCinemeta(a: InstalledAddon): Boolean =
        a.id.contains("cinemeta", ignoreCase = true) || a.baseUrl.contains("cinemeta", ignoreCase = true)

    suspend fun streamAddons(): List<InstalledAddon> = withContext(Dispatchers.IO) {
        enabledAddons().filter { it.hasStream }
    }

    // Returns the first isPlavioMeta match in getAll order; null when none is enabled.
    suspend fun plavioMetaBaseUrl(): String? = withContext(Dispatchers.IO) {
        enabledAddons().firstOrNull { isPlavioMeta(it) }?.baseUrl
    }

    // Discovery checks the known id first, then any enabled addon on the fixed host. A disabled
    // addon is never returned.
    suspend fun plavioHdBaseUrl(): String? = withContext(Dispatchers.IO) {
        // The configured door wins over discovery among the installed addons.
        AppConfig.current().plaviohdDoor?.let { return@withContext it }
        val addons = enabledAddons()
        addons.firstOrNull { it.id == "community.plaviohd" }?.baseUrl
            ?: addons.firstOrNull { it.baseUrl.toHttpUrlOrNull()?.host == "hd.plavio.site" }?.baseUrl
    }

    /**
     * Warm the Plavio sources cache for the targets of a settled search.
     * Fire-and-forget on the repo scope so none of the prewarm work blocks the UI.
     */
    fun warmSearchSettled(queryKey: String, results: List<CachedMeta>) {
        // These cheap checks run on the caller's thread, so no coroutine starts when warming is
        // off or there are no targets.
        if (!AppConfig.warmTriggersEnabled()) return
        val targets = com.zenmelix.app.data.WarmSupport.selectSearchTargets(results)
        if (targets.isEmpty()) return
        repoScope.launch {
            val base = plavioHdBaseUrl() ?: return@launch
            // Warm each query at most once.
            if (!PlavioWarm.claimQuery(queryKey)) return@launch
            // The query is claimed only after a base URL is known, so an unavailable base does not
            // use up the claim. The targets are then warmed one after another in this coroutine.
            for (target in targets) {
                PlavioWarm.warm(base, target)
            }
        }
    }

    /**
     * Warm the Plavio cache for a single title. Returns immediately; the work
     * runs on the repo scope.
     */
    fun warmDetailTitle(type: String, imdbId: String?, season: Int? = null, episode: Int? = null) {
        // There is no per-title claim here, unlike warmSearchSettled, so each call warms again.
        if (!AppConfig.warmTriggersEnabled()) return
        val target = com.zenmelix.app.data.WarmSupport.target(type, imdbId, season, episode) ?: return
        repoScope.launch {
            val base = plavioHdBaseUrl() ?: return@launch
            PlavioWarm.warm(base, target)
        }
    }

    // Enabled meta addons in rank order.
    internal suspend fun metaAddonsByRank(): List<InstalledAddon> {
        // This order differs from metaAddonsFor: only isPlavioMeta counts, then the name.
        // isCinemeta has no effect here, and there is no type filter.
        return enabledAddons()
            .filter { it.hasMeta }
            .sortedWith(
                compareBy<InstalledAddon> { if (isPlavioMeta(it)) 0 else 1 }
                    .thenBy { it.name }
            )
    }

    /**
     * Numeric TMDB id of a "tmdb:", "tmdb:movie:" or "tmdb:tv:" id, or null.
     */
    private fun parseTmdbNumericId(id: String): Int? {
        // Examples: "tmdb:1399" gives 1399, "tmdb:movie:603" gives 603, and "tmdb:abc" gives null.
        if (!id.startsWith("tmdb:")) return null
        return id.removePrefix("tmdb:").removePrefix("movie:").removePrefix("tv:").toIntOrNull()
    }

    /**
     * Resolve a TMDB-only id (e.g. "tmdb:1399" or "tmdb:movie:603") to its real
     * IMDb id by fetching its meta. Returns the original id unchanged if it's
     * already an IMDb id ("tt...") or can't be resolved — callers must tolerate
     * a non-IMDb result.
     */
    private suspend fun canonicalMetaId(type: String, id: String, hintBaseUrl: String?): String {
        // Ids that are neither "tt" nor "tmdb:" ids are returned without any lookup.
        if (id.startsWith("tt")) return id
        val tmdbId = parseTmdbNumericId(id) ?: return id
        // The lookup always uses the plain "tmdb:<n>" form, so the movie: and tv: parts are
        // dropped before the addons are asked.
        val meta = runCatching {
            getMetaFromAny(hintBaseUrl, type, "tmdb:$tmdbId")
        }.getOrNull() ?: return id
        // Takes the meta's own id, then its imdbId field, then its default video id, each only
        // when it starts with "tt".
        return meta.id.takeIf { it.startsWith("tt") }
            ?: meta.imdbId?.takeIf { it.startsWith("tt") }
            ?: meta.defaultVideoId?.takeIf { it.startsWith("tt") }
            ?: id
    }

    // Related content: TMDB suggestions first, then addon sections, then the fallback builder.
    suspend fun getRelated(type: String, id: String, hintBaseUrl: String?): List<RelatedSection> = withContext(Dispatchers.IO) {
        // Both the TMDb step and the addon step use the canonical id, so a tmdb:-only title still
        // gets IMDb-keyed suggestions.
        val canonicalId = canonicalMetaId(type, id, hintBaseUrl)
        val metaAddons = metaAddonsFor(type, hintBaseUrl)

        // ── 1. TMDB "more like this" ─────────────────────────────────────────
        val tmdbApiKey = settings.tmdbApiKey
        if (tmdbApiKey != null) {
            val detail = runCatching {
                getMetaFromAny(hintBaseUrl, type, canonicalId)
            }.getOrNull()
            if (detail != null) {
                // The title itself is removed under both its original and its canonical id, and
                // repeats are dropped. An empty list falls through to the addon step.
                val tmdbItems = runCatching { TmdbClient.moreLikeThis(tmdbApiKey, detail) }
                    .getOrElse { emptyList() }
                    .filter { it.id != canonicalId && it.id != id }
                    .distinctBy { it.id }
                if (tmdbItems.isNotEmpty()) {
                    return@withContext listOf(
                        RelatedSection(id = "tmdb_more_like_this", title = "More like this", metas = tmdbItems),
                    )
                }
            }
        }

        // ── 2. Addon "related" / "more like this" ────────────────────────────
        for (addon in metaAddons) {
            // Each addon gets 15 s. A timeout or a failure moves on to the next addon, and the
            // first non-empty section list wins.
            val sections = withTimeoutOrNull(15_000L) {
                runCatching { fetchAddonSections(addon, type, canonicalId) }.getOrNull()
            }
            if (!sections.isNullOrEmpty()) return@withContext sections
        }

        // ── 3. Fallback ──────────────────────────────────────────────────────
        buildRelatedFallback(type, canonicalId, hintBaseUrl, metaAddons)
    }

// region Related content
    private suspend fun buildRelatedFallback(
        type: String, id: String, cinemetaBase: String?, addons: List<InstalledAddon>,
    ): List<RelatedSection> {
        // "More like this": browse genre catalogs of the installed addons, then a remote genre search.
        val detail = getMetaFromAny(cinemetaBase, type, id) ?: return emptyList()
        val sections = mutableListOf<RelatedSection>()
        val exclude = mutableSetOf(id)
        // Only the first genre is used. Just the first two addons are browsed, two genre catalogs
        // each, with 15 s per request.
        if (detail.genres.isNotEmpty() && addons.isNotEmpty()) {
            val genre = detail.genres.first()
            val seen = LinkedHashMap<String, MetaPreview>()
            // 1) Genre browse on installed addons.
            for (a in addons.take(2)) {
                val manifest = runCatching { cachedManifest(a.baseUrl) }.getOrNull() ?: continue
                val genreCats = manifest.catalogs.filter { c ->
                    c.type == type && c.extra.any { it.equals("genre", true) }
                }.take(2)
                for (cat in genreCats) {
                    val metas = withTimeoutOrNull(15_000) { RelatedMetasRequest(this@StreamRepository, a, type, cat, genre)() } ?: continue
                    // putIfAbsent keeps the first copy of each title, so earlier addons win over
                    // later ones and over remote search hits.
                    metas.forEach { if (it.id != id) seen.putIfAbsent(it.id, it) }
                }
            }
            // The remote genre search runs even when browsing already found titles; its failure
            // adds nothing.
            runCatching { searchRemote(genre, type) }.getOrDefault(emptyList())
                .forEach { if (it.meta.id != id) seen.putIfAbsent(it.meta.id, it.meta) }
            val genreSet = detail.genres.map { it.lowercase() }.toSet()
            // Candidates without genre data pass the filter, and at most 20 are shown.
            val candidates = seen.values
                .filter { m -> m.genres.isEmpty() || m.genres.any { it.lowercase() in genreSet } }
                .take(20)
            if (candidates.isNotEmpty()) {
                sections += RelatedSection("fallback_similar", "More like this", candidates)
                // Titles in the similar section are added to the exclusion set, so the actor
                // section does not repeat them.
                candidates.forEach { exclude += it.id }
            }
        }
        // 2) "More from <actor>" from the first named cast member.
        val person = detail.cast.firstOrNull { it.name.isNotBlank() }
            ?: return sections
        // A failing search leaves only the similar section.
        val actorMetas = runCatching { searchAll(person.name, type) }.getOrDefault(emptyList())
            .map { it.meta }
            .filter { it.id != id && it.id !in exclude }
            .distinctBy { it.id }
            .take(20)
        if (actorMetas.isNotEmpty()) {
            sections += RelatedSection("fallback_actor", "More from ${person.name}", actorMetas)
        }
        return sections
    }

    suspend fun getPerson(personId: Int, name: String? = null): PersonDetail? =
        withContext(Dispatchers.IO) {
            getPersonDetail(personId, name) }

    suspend fun searchPeople(query: String): List<CastMember> =
        withContext(Dispatchers.IO) { searchPeopleBody(query) }
    internal suspend fun searchPeopleFromCast(q: String): List<CastMember> =
        withContext(Dispatchers.IO) { searchPeopleFromCastBody(q) }

    /** Looks up meta for [id] of [type] across addons.
     *  @param requireVideos when true, a meta with videos is asked for. */
    suspend fun getMetaFromAny(
        hintBaseUrl: String?,
        type: String,
        id: String,
        requireVideos: Boolean = false,
    ): MetaDetail? =
        withContext(Dispatchers.IO) { fetchMetaFromAny(type, id, hintBaseUrl, requireVideos) }
// endregion

    /**
     * Walks the ordered list of addons that serve meta for [type] and returns the first meta
     * with a real name, enriched from TMDb, together with the id of the addon that served it.
     * When [requireVideos] is set, a series meta without episodes is not taken as a result.
     * If no addon returns a named meta, the first usable result is returned, or else the first
     * non-null meta of any addon; null when no addon returned meta at all.
     */
    internal suspend fun fetchMetaFromAddons(
        hintBaseUrl: String?,
        type: String,
        id: String,
        requireVideos: Boolean,
    ): Pair<MetaDetail, String>? = withContext(Dispatchers.IO) {
        // fallback keeps the first non-null meta of any kind, while result keeps the first that
        // also meets requireVideos.
        var fallback: MetaDetail? = null
        var fallbackId: String? = null
        var result: Pair<MetaDetail, String>? = null
        for (addon in metaAddonsFor(type, hintBaseUrl)) {
            // Each addon gets at most 15 s; a timeout counts as no meta from that addon.
            val got = withTimeoutOrNull(15_000L) { fetchMetaFromAddon(addon, type, id) } ?: continue
            if (fallback == null) {
                fallback = got
                fallbackId = addon.id
            }
            // A meta is unusable only when videos are required, the type is series and it has no
            // videos; movies are never rejected for lacking videos.
            val usable = !requireVideos || type != "series" || got.videos.isNotEmpty()
            if (!usable) continue
            if (result == null) result = got to addon.id
            // Stop at the first provider that returns a *named* meta (a name that is neither
            // blank nor just the id).
            if (got.name.isNotBlank() && got.name != got.id) {
                val enriched = enrichFromTmdb(got)
                return@withContext enriched to addon.id
            }
        }
        // No named meta found: take the first usable result, else whatever meta any provider
        // gave us.
        val chosen = result
            ?: fallback?.let { it to fallbackId!! }
            ?: return@withContext null
        // Enrichment runs only on the meta returned, so each lookup makes at most one TMDb call.
        val enriched = enrichFromTmdb(chosen.first)
        enriched to chosen.second
    }

    /**
     * Refreshes one meta-cache row in the background: re-fetches meta from the provider walk and
     * writes it through [writeMetaCacheRow], whose poorer-than-cached rule keeps a weaker result
     * from overwriting a richer cached row. The caller returns immediately. Best-effort: a failed
     * refresh leaves the row untouched.
     */
    internal fun refreshMetaCacheInBackground(hintBaseUrl: String?, type: String, id: String, requireVideos: Boolean) {
        // The key is released in finally, including on cancellation or failure, so a later call
        // can try again.
        val key = "$type|$id"
        if (!metaCacheRefreshInFlight.add(key)) return
        repoScope.launch {
            try {
                // A null result, meaning no addon had meta, writes nothing.
                val fresh = fetchMetaFromAddons(hintBaseUrl, type, id, requireVideos) ?: return@launch
                writeMetaCacheRow(type, id, fresh.first, fresh.second)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
            } finally {
                metaCacheRefreshInFlight.remove(key)
            }
        }
    }

    /**
     * True when [detail] is weaker than [existing]: it lacks a real name (blank or just the id)
     * while [existing] has one, it has neither genres nor cast while [existing] has some, or it
     * has no videos while [existing] has them. Otherwise the incoming row is written.
     */
    private fun isPoorerMeta(detail: MetaDetail, existing: MetaDetail): Boolean {
        val detailNamed = detail.name.isNotBlank() && detail.name != detail.id
        val existingNamed = existing.name.isNotBlank() && existing.name != existing.id
        // Example: an incoming meta named "tt123" (its own id) is rejected over a cached row named
        // "Dune".
        if (!detailNamed && existingNamed) return true
        val detailBare = detail.genres.isEmpty() && detail.cast.isEmpty()
        val existingRich = existing.genres.isNotEmpty() || existing.cast.isNotEmpty()
        if (detailBare && existingRich) return true
        // A row without episodes must not replace a cached row that has them.
        if (detail.videos.isEmpty() && existing.videos.isNotEmpty()) return true
        return false
    }

    internal suspend fun writeMetaCacheRow(type: String, id: String, detail: MetaDetail, servedByAddonId: String?) {
        try {
            val dao = db.metaCacheDao()
            // A cached row that fails to decode counts as absent, so the new meta overwrites it
            // unconditionally.
            val existing = dao.get(type, id)?.let { decodeMetaCacheRow(it) }
            if (existing != null && isPoorerMeta(detail, existing)) return
            // Any failure while decoding, encoding or writing skips this write.
            val encoded = encodeMetaCacheRow(type, id, detail, servedByAddonId)
            dao.upsert(encoded)
            // Bounded eviction: above 5000 rows, drop the oldest down to 4500.
            val total = dao.count()
            // Example: at 5 001 rows, the 501 oldest are evicted, leaving 4 500. Eviction only
            // follows a write.
            if (total > 5_000) dao.evictOldest(total - 4_500)
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    // Live channels keep per-candidate variants apart and pass the channel's addon as preferred.
    // That addon's streams therefore rank ahead of others with the same debrid rank and starred
    // state.
    fun liveStreamResultsFlow(channel: TvChannelRef): Flow<StreamResult> = streamResultsFlow(
        type = channel.type,
        videoId = channel.metaId,
        preferredAddonId = channel.addonId,
        preserveHeaderVariants = true
    )

    @Throws(JSONException::class)
    private fun encodeMetaCacheRow(
        type: String,
        id: String,
        detail: MetaDetail,
        servedByAddonId: String?,
    ): MetaCacheEntry {
        // Missing optional values are written as JSON null; the isNull checks in
        // decodeMetaCacheRow map them back to null.
        val videosJson = JSONArray().apply {
            detail.videos.forEach { video ->
                put(
                    JSONObject().apply {
                        put("id", video.id)
                        put("title", video.title)
                        put("season", video.season)
                        put("episode", video.episode)
                        put("overview", video.overview ?: JSONObject.NULL)
                        put("thumbnail", video.thumbnail ?: JSONObject.NULL)
                        put("released", video.released ?: JSONObject.NULL)
                    }
                )
            }
        }
        // Fields without their own column ride in one extraJson object. A field added here needs a
        // matching read in decodeMetaCacheRow.
        val extraJson = JSONObject().apply {
            put("description", detail.description ?: JSONObject.NULL)
            put("releaseInfo", detail.releaseInfo ?: JSONObject.NULL)
            put("genres", JSONArray(detail.genres))
            put("cast", JSONArray().apply {
                detail.cast.forEach { castMember: CastMember ->
                    put(JSONObject().apply {
                        put("id", castMember.id)
                        put("name", castMember.name)
                        put("photo", castMember.photo ?: JSONObject.NULL)
                        put("knownFor", castMember.knownFor ?: JSONObject.NULL)
                        put("character", castMember.character ?: JSONObject.NULL)
                    })
                }
            })
            put("trailerStreams", JSONArray().apply {
                detail.trailers.forEach { stream ->
                    put(JSONObject().apply {
                        put("title", stream.title)
                        put("ytId", stream.ytId)
                    })
                }
            })
            put("runtime", detail.runtime ?: JSONObject.NULL)
            put("status", detail.status ?: JSONObject.NULL)
            put("certification", detail.certification ?: JSONObject.NULL)
            put("country", detail.country ?: JSONObject.NULL)
            put("network", detail.network ?: JSONObject.NULL)
            put("production", detail.production ?: JSONObject.NULL)
            put("imdbId", detail.imdbId ?: JSONObject.NULL)
            put("defaultVideoId", detail.defaultVideoId ?: JSONObject.NULL)
        }

        // fetchedAt records when this row was encoded.
        return MetaCacheEntry(
            type = type,
            metaId = id,
            name = detail.name,
            poster = detail.poster,
            background = detail.background,
            logo = detail.logo,
            imdbRating = detail.imdbRating,
            videosJson = videosJson.toString(),
            extraJson = extraJson.toString(),
            fetchedAt = System.currentTimeMillis(),
            servedByAddonId = servedByAddonId
        )
    }


    internal fun decodeMetaCacheRow(row: MetaCacheEntry): MetaDetail? {
        // Any malformed piece, such as a video without an id (getString throws), makes the whole
        // row decode to null rather than a partial meta.
        return runCatching {
            val videos = JSONArray(row.videosJson).let { array ->
                buildList {
                    for (i in 0 until array.length()) {
                        val videoJson = array.getJSONObject(i)
                        add(
                            Video(
                                id = videoJson.getString("id"),
                                title = videoJson.optString("title"),
                                season = videoJson.optInt("season"),
                                episode = videoJson.optInt("episode"),
                                overview = videoJson.optString("overview").takeIf { !videoJson.isNull("overview") },
                                thumbnail = videoJson.optString("thumbnail").takeIf { !videoJson.isNull("thumbnail") },
                                released = videoJson.optString("released").takeIf { !videoJson.isNull("released") }
                            )
                        )
                    }
                }
            }
            // A null extraJson is allowed: genres, cast and trailers then come back empty and
            // every extra field null.
            val extra = row.extraJson?.let(::JSONObject)
            val extraGenres = buildList {
                val genreArray = extra?.optJSONArray("genres")
                if (genreArray != null) {
                    for (i in 0 until genreArray.length()) {
                        add(genreArray.getString(i))
                    }
                }
            }
            val extraCast = buildList {
                val castArray = extra?.optJSONArray("cast")
                if (castArray != null) {
                    for (i in 0 until castArray.length()) {
                        val item = castArray.getJSONObject(i)
                        add(
                            CastMember(
                                id = item.optInt("id"),
                                name = item.optString("name"),
                                photo = item.optString("photo").takeIf { !item.isNull("photo") },
                                knownFor = item.optString("knownFor").takeIf { !item.isNull("knownFor") },
                                character = item.optString("character").takeIf { !item.isNull("character") }
                            )
                        )
                    }
                }
            }
            val extraTrailerStreams = buildList {
                val trailerArray = extra?.optJSONArray("trailerStreams")
                if (trailerArray != null) {
                    for (i in 0 until trailerArray.length()) {
                        val item = trailerArray.getJSONObject(i)
                        add(
                            TrailerStream(
                                title = item.optString("title"),
                                ytId = item.optString("ytId")
                            )
                        )
                    }
                }
            }

            MetaDetail(
                id = row.metaId,
                type = row.type,
                name = row.name,
                poster = row.poster,
                background = row.background,
                logo = row.logo,
                description = extra?.optStringOrNull("description"),
                releaseInfo = extra?.optStringOrNull("releaseInfo"),
                imdbRating = row.imdbRating,
                genres = extraGenres,
                videos = videos,
                trailers = extraTrailerStreams,
                cast = extraCast,
                runtime = extra?.optStringOrNull("runtime"),
                status = extra?.optStringOrNull("status"),
                certification = extra?.optStringOrNull("certification"),
                country = extra?.optStringOrNull("country"),
                network = extra?.optStringOrNull("network"),
                production = extra?.optStringOrNull("production"),
                imdbId = extra?.optStringOrNull("imdbId"),
                defaultVideoId = extra?.optStringOrNull("defaultVideoId")
            )
        }.getOrNull()
    }

    // Missing and JSON null values both map to null.
    private fun JSONObject.optStringOrNull(key: String): String? =
        takeUnless { isNull(key) }?.optString(key)

    suspend fun resolveLogoUrl(
        addonId: String?,
        type: String,
        metaId: String
    ): String? = withContext(Dispatchers.IO) {
        logoUrlWithTimeout(addonId, type, metaId)
    }

    suspend fun resolvePosterUrl(
        addonId: String?,
        type: String,
        metaId: String
    ): String? = withContext(Dispatchers.IO) {
        posterUrlWithTimeout(addonId, type, metaId)
    }

    /**
     * Emits the cached result for this request while it is still fresh, then the final
     * prioritized result once every addon and any pending debrid resolution has settled.
     */
    fun streamResultsFlow(
        type: String,
        videoId: String,
        preferredAddonId: String? = null,
        preserveHeaderVariants: Boolean = false,
    ): Flow<StreamResult> = channelFlow {
        // Stream addons are read from the database on each collection, so a newly enabled addon is
        // included next time.
        val addons = streamAddons()
        // No stream addons installed: emit an empty result.
        if (addons.isEmpty()) {
            send(StreamResult(emptyList(), emptyList()))
            return@channelFlow
        }
        // The preferred addon and the variant flag are part of the key because they change the
        // final order and the dedupe.
        val cacheKey = "$type|$videoId|${preferredAddonId.orEmpty()}|$preserveHeaderVariants"
        val cached = streamResultCache[cacheKey]
        // A cached result under three hours old is sent first as an instant answer. The fetch
        // still runs, and a fresh final result follows.
        if (cached != null && System.currentTimeMillis() - cached.first < 3L * 60L * 60L * 1000L) {
            send(cached.second)
        }
        val starredIds = addons.filter { it.starred }.map { it.id }.toSet()
        val resolutionMutex = Mutex()
        // releasedFingerprints dedupes streams across addons by streamIdentity, and subtitleUrls
        // dedupes subtitles by URL. These collections and releasedStreams are touched only under
        // resolutionMutex.
        val releasedFingerprints = LinkedHashSet<String>()
        val subtitleUrls = LinkedHashSet<String>()
        val releasedStreams = ArrayList<StreamItem>()
        val subtitles = ArrayList<Subtitle>()
        val titleKey = "$type|$videoId"
        // The earlier timeouts are read at the start; this run's timeouts are recorded only after
        // every addon has settled.
        val previouslyTimedOut = timedOutLegsFor(titleKey)
        val timedOutSourceKeys = Collections.synchronizedSet(LinkedHashSet<String>())
        // The debrid service is built per call from the current keys. When it is inactive, no row
        // is handed to resolution.
        val settledDebridService = DebridService.create(
            settings.torboxApiKey,
            settings.realDebridApiKey,
            settings.premiumizeApiKey,
            settings.allDebridApiKey,
            settings.debridLinkApiKey,
            settings.offcloudApiKey,
            AppConfig.debridEnabled(),
        )
        // Keys of debrid rows whose resolution has already been started.
        val resolvedKeys = Collections.synchronizedSet(LinkedHashSet<String>())
        // Swaps a pending debrid row for its resolved form and publishes a snapshot.
        val applyResolved: suspend (StreamItem, String, String, String) -> Unit =
            { pending, hash, tag, url ->
                // resolveAll delivers only cached results that passed the playability check.
                val resolved: StreamItem? = pending.copy(url = url, sourceName = tag, resolvedInfoHash = hash)
                val cached = true
                val snapshot = resolutionMutex.withLock {
                    // The row may already be gone. In that case the index is -1 and nothing is
                    // swapped.
                    val index = releasedStreams.indexOf(pending)
                    // A resolved row replaces the pending one only if its identity is new.
                    // Otherwise the pending row is removed, so the list never holds two equal
                    // streams.
                    if (index >= 0) {
                        if (resolved != null && cached &&
                            releasedFingerprints.add(resolved.streamIdentity(preserveHeaderVariants))
                        ) {
                            releasedStreams[index] = resolved
                        } else {
                            releasedStreams.removeAt(index)
                        }
                    }
                    // The snapshot is built inside the lock and sent after it, so a slow collector
                    // does not hold up other addons' merges.
                    StreamResult(
                        prioritize(starredIds, preferredAddonId, releasedStreams.toList()),
                        subtitles.toList(),
                    )
                }
                send(snapshot)
            }
        // Returns only when every per-addon launch, including any debrid resolution it started,
        // has finished.
        coroutineScope {
            // Addons whose request timed out last time for this title are started last.
            addons.sortedBy { it.id in previouslyTimedOut }.forEach { addon ->
                launch {
                    // Only SocketTimeoutException marks the addon as timed out. Any other failure
                    // simply drops that addon's contribution.
                    val fetched = try {
                        getStreams(addon.baseUrl, type, videoId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: SocketTimeoutException) {
                        timedOutSourceKeys.add(addon.id)
                        return@launch
                    } catch (e: Exception) {
                        return@launch
                    }
                    // Merging, building the snapshot and choosing pending debrid rows form one
                    // critical section, so the snapshot and the pending list reflect the same
                    // state.
                    val (snapshot, pending) = resolutionMutex.withLock {
                        fetched.streams.forEach { stream ->
                            if (releasedFingerprints.add(stream.streamIdentity(preserveHeaderVariants))) {
                                // Rows carry their addon so starred and preferred sources rank first.
                                releasedStreams.add(stream.copy(sourceId = addon.id, sourceName = addon.name))
                            }
                        }
                        fetched.subtitles.forEach { subtitle ->
                            if (subtitleUrls.add(subtitle.url)) {
                                subtitles.add(subtitle)
                            }
                        }
                        val snapshot = StreamResult(
                            prioritize(starredIds, preferredAddonId, releasedStreams.toList()),
                            subtitles.toList(),
                        )
                        val pending = if (settledDebridService.isActive()) {
                            // resolvedKeys.add returns false for keys already claimed, so each
                            // pending row goes to resolution once even though every merge rescans
                            // the whole list.
                            DebridSupport.pendingStreams(releasedStreams).filter { resolvedKeys.add(it.resolutionKey()) }
                        } else {
                            emptyList()
                        }
                        snapshot to pending
                    }
                    send(snapshot)
                    if (pending.isNotEmpty()) {
                        // Resolution runs inside this addon's launch, so the enclosing
                        // coroutineScope waits for it as well.
                        settledDebridService.resolveAll(pending, ::isPlayableLiveStreamUrl, applyResolved)
                    }
                }
            }
        }
        // Copying under the set's own monitor is needed, because iterating a synchronizedSet is
        // not covered by its internal lock.
        val timedOutKeys = synchronized(timedOutSourceKeys) { timedOutSourceKeys.toSet() }
        noteTimedOutLegs(titleKey, timedOutKeys)
        // A second pass over the settled list handles any pending debrid row whose resolution key
        // is not yet in resolvedKeys.
        if (settledDebridService.isActive()) {
            val pendingDebridStreams = resolutionMutex.withLock {
                DebridSupport.pendingStreams(releasedStreams).filter { stream ->
                    stream.resolutionKey() !in resolvedKeys
                }
            }
            if (pendingDebridStreams.isNotEmpty()) {
                settledDebridService.resolveAll(pendingDebridStreams, ::isPlayableLiveStreamUrl, applyResolved)
            }
        }
        // All sources settled: build the final ordered result.
        val finalPreferred = preferredAddonId
        val finalStreams = resolutionMutex.withLock {
            StreamResult(
                streams = prioritize(
                    starredIds = starredIds,
                    preferredAddonId = finalPreferred,
                    streams = releasedStreams.toList(),
                ),
                subtitles = subtitles.toList(),
            )
        }
        // Empty results are not cached, so a title with no streams is asked again on the next call
        // instead of being served empty for three hours.
        if (finalStreams.streams.isNotEmpty()) {
            streamResultCache[cacheKey] = System.currentTimeMillis() to finalStreams
        }
        // The final result is always sent, even when empty or equal to an earlier snapshot, so
        // collectors using last() get the settled answer.
        send(finalStreams)
    }.flowOn(Dispatchers.IO)

    suspend fun getStreams(baseUrl: String, type: String, videoId: String): StreamResult {
        return withContext(Dispatchers.IO) { api.fetchStreams(baseUrl, type, videoId) }
    }



    /**
     * URL de base d'un addon à partir de son ID : d'abord via le cache du catalogue,
     * sinon via les addons installés.
     */
    suspend fun getAddonBaseUrl(addonId: String): String? = withContext(Dispatchers.IO) {
        // The search index holds only Home rows, so an addon without Home rows is found through
        // the addon table instead.
        getCatalogCache().find { it.addonId == addonId }?.addonBaseUrl
            ?: db.addonDao().getAll().firstOrNull { it.id == addonId }?.baseUrl
    }

    /** Position sauvegardée pour une clé, 0 si aucune. */
    suspend fun getSavedPosition(key: String): Long = withContext(Dispatchers.IO) {
        db.playbackDao().getByKey(key)?.positionMs ?: 0L
    }

    /**
     * Position de reprise : d'abord par la clé exacte (`streamUrl`), sinon via la rangée
     * logique du titre (IMDb + saison + épisode, ou videoId).
     */
    suspend fun getSavedPositionFor(
        imdbId: String, season: Int, episode: Int, videoId: String, streamUrl: String,
    ): Long {
        // streamUrl is also the key savePlayback writes, so this finds a row saved for this very
        // stream. A stored 0 falls through to the title's row.
        val byUrl = getSavedPosition(streamUrl)
        if (byUrl > 0L) return byUrl
        return playbackRowFor(imdbId, season, episode, videoId)?.positionMs ?: 0L
    }

    /** Supprime la position sauvegardée pour une clé. */
    suspend fun deleteSavedPosition(key: String): Unit = withContext(Dispatchers.IO) {
        db.playbackDao().deleteByKey(key)
    }

    /**
     * Identité logique d'une rangée : IMDb + saison + épisode pour un épisode avec un
     * imdbId renseigné, sinon le videoId.
     */
    internal fun playbackIdentity(p: PlaybackState): String =
        if ((p.season > 0 || p.episode > 0) && !p.imdbId.isNullOrBlank())
            "ep|${p.imdbId}|${p.season}|${p.episode}"
        else
            "id|${p.videoId}"

    /**
     * Garde, pour chaque identité, la rangée la plus récente (par updatedAt, puis la position
     * la plus avancée) et renvoie le tout par updatedAt décroissant. Ne garde ensuite qu'une
     * rangée par série.
     */
    internal fun dedupePlaybackRows(
        rows: List<com.zenmelix.app.data.db.PlaybackState>,
    ): List<com.zenmelix.app.data.db.PlaybackState> {
        // Example: two rows for episode tt1 S1E2 with the same updatedAt keep the one with the
        // larger positionMs. Rows for S1E2 and S1E3 of tt1 then collapse to the newer one through
        // the series key.
        if (rows.size < 2) return rows
        val best = LinkedHashMap<String, com.zenmelix.app.data.db.PlaybackState>()
        for (p in rows) {
            val id = playbackIdentity(p)
            val cur = best[id]
            if (cur == null || p.updatedAt > cur.updatedAt ||
                (p.updatedAt == cur.updatedAt && p.positionMs > cur.positionMs)
            ) {
                best[id] = p
            }
        }
        val merged = best.values.sortedByDescending { it.updatedAt }
        // Une seule rangée par série (la plus récente) ; une rangée sans clé de série est toujours gardée.
        val seenSeriesKeys = HashSet<String>()
        // HashSet.add returns false for a series already seen. Because merged is newest first,
        // only the latest row per series survives.
        return merged.filter { p ->
            val k = seriesKeyForPlayback(p)
            if (k == null) true else seenSeriesKeys.add(k)
        }
    }

    suspend fun savePlayback(
        title: String, poster: String?, videoId: String, streamUrl: String,
        positionMs: Long, durationMs: Long, imdbId: String?, season: Int, episode: Int,
        seriesName: String?, episodeTitle: String?, metaId: String?, streamAddonId: String?,
        streamName: String?, streamTitle: String?, streamQuality: String?,
        logo: String?, episodeIdsJson: String?,
    ): Unit = withContext(Dispatchers.IO) {
        // The whole save runs under the mutex, so one save's watched mark, cleanup and upsert
        // finish before the next save starts.
        playbackSaveMutex.withLock {
        // Past 90% of the duration counts as watched.
        if (durationMs > 0 && positionMs >= durationMs * 9 / 10) {
            val key = if (season > 0 || episode > 0)
                WatchedMarks.episodeKey(imdbId ?: videoId.substringBefore(":"), season, episode)
            else
                WatchedMarks.movieKey(videoId)
            runCatching { db.watchedDao().upsert(WatchedRecord(key, System.currentTimeMillis())) }
        }
        // candidate is built only to compute the identities; its key is streamUrl and its
        // updatedAt is 0.
        val candidate = PlaybackState(
            streamUrl, title, poster, videoId, streamUrl, positionMs, durationMs, imdbId,
            season, episode, seriesName, episodeTitle, metaId, streamAddonId,
            streamName, streamTitle, streamQuality, logo, 0L,
        )
        val candidateIdentity = playbackIdentity(candidate)
        val candidateSeriesKey = seriesKeyForPlayback(candidate)
        // Drop other saved entries for the same title or the same series.
        runCatching {
            // Rows for the same title or series saved under another stream URL are deleted, so
            // switching streams or moving to the next episode leaves one row per series.
            db.playbackDao().getAll()
                .filter { existing ->
                    existing.key != streamUrl &&
                        (
                            playbackIdentity(existing) == candidateIdentity ||
                                (
                                    candidateSeriesKey != null &&
                                        seriesKeyForPlayback(existing) == candidateSeriesKey
                                )
                            )
                }
                .forEach { stale -> db.playbackDao().deleteByKey(stale.key) }
        }
        // Within 30s of the end counts as finished: delete; save only from 10s on
        if (durationMs > 0 && durationMs - positionMs < 30_000) {
            // Example: 3 580 000 of 3 600 000 ms counts as finished and deletes this stream's row.
            // A zero duration skips both the watched check and the finished check.
            db.playbackDao().deleteByKey(streamUrl); return@withLock
        }
        // Under 10 s nothing is saved, but stale rows for the title have already been deleted
        // above.
        if (positionMs < 10_000) return@withLock
        val saveKey = streamUrl
        // updatedAt is the save time, so dedupe and the recent list put the latest save first. The
        // last two fields are written as null.
        db.playbackDao().upsert(
            PlaybackState(saveKey, title, poster, videoId, streamUrl, positionMs,
                durationMs, imdbId, season, episode,
                seriesName, episodeTitle, metaId,
                streamAddonId, streamName, streamTitle,
                streamQuality, logo,
                System.currentTimeMillis(), episodeIdsJson, null, null)
        )
        // A new save clears any earlier dismissal of this identity, so a dismissed title returns
        // to the recent list once played again.
        runCatching { settings.clearContinueWatchingDismissal(candidateIdentity) }
        }
    }

    suspend fun removeContinueWatchingItem(item: PlaybackState): Result<Unit> = withContext(Dispatchers.IO) {
        val identity = playbackIdentity(item)
        val seriesKey = seriesKeyForPlayback(item)
        // Collects every row that shares the identity or the series key, so removing one episode's
        // entry removes the whole series' rows.
        val playbackRows = runCatching {
            db.playbackDao().getAll()
                .filter { candidate ->
                    playbackIdentity(candidate) == identity ||
                        (seriesKey != null && seriesKeyForPlayback(candidate) == seriesKey)
                }
        }.getOrDefault(emptyList())
        playbackRows
            .forEach { row ->
                runCatching { db.playbackDao().deleteByKey(row.key) }
                // Each removed row's own identity is dismissed too, not just the item's, so rows
                // for other episodes of the series stay hidden.
                runCatching { settings.dismissContinueWatching(playbackIdentity(row)) }
            }
        // The returned Result comes from this last dismissal; failed row deletions are ignored.
        runCatching { settings.dismissContinueWatching(identity) }
    }

    /** Saved playback row for the given episode, if any. */
    suspend fun playbackRowFor(
        imdbId: String?,
        season: Int,
        episode: Int,
        videoId: String?,
    ): PlaybackState? = withContext(Dispatchers.IO) {
        // Forwards to the top-level playbackRowFor, with null ids replaced by empty strings.
        playbackRowFor(
            videoId = videoId.orEmpty(),
            imdbId = imdbId.orEmpty(),
            season = season,
            episode = episode,
            repository = this@StreamRepository,
        )
    }

    // Example: "Some.Show.S01E02.1080p-WEB" becomes "some show s01e02 1080p web".
    private fun streamFingerprint(value: String?): String =
        value.orEmpty()
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    fun matchResumeStream(
        row: PlaybackState,
        candidates: List<StreamItem>,
    ): StreamItem? {
        fun printOf(item: StreamItem): String =
            streamFingerprint(item.title ?: item.name ?: item.filename)

        if (candidates.isEmpty()) return null
        // Match order, first hit wins: exact URL, then same addon with an equal title fingerprint,
        // then same addon with an equal quality label, then any addon with an equal fingerprint.
        // The row's fingerprint uses streamTitle, or streamName when the title is blank.
        candidates.firstOrNull { it.url == row.streamUrl }?.let { return it }
        val rowFingerprint = streamFingerprint(row.streamTitle).ifBlank { streamFingerprint(row.streamName) }
        val sourceMatches = candidates.filter { candidate ->
            row.streamAddonId != null && candidate.sourceId == row.streamAddonId
        }
        rowFingerprint
            .takeIf { it.isNotBlank() }
            ?.let { fingerprint ->
                sourceMatches.firstOrNull { printOf(it) == fingerprint }?.let { return it }
            }
        // The stored quality is compared with streamQualityLabel's upper-cased result, for example
        // "1080P".
        row.streamQuality?.let { q ->
            sourceMatches.firstOrNull { streamQualityLabel(it) == q }?.let { return it }
        }
        rowFingerprint.takeIf { it.isNotBlank() }?.let { fingerprint ->
            candidates.firstOrNull { printOf(it) == fingerprint }?.let { return it }
        }
        return null
    }

    /** Library entries without a poster, keyed as "table|type|metaId". */
    private suspend fun missingLibraryPosterKeys(): Set<String> = withContext(Dispatchers.IO) {
        // The key includes the table name, so a title missing its poster in two tables counts
        // twice, and a change in either table changes the set.
        mutableSetOf<String>().apply {
            db.watchlistDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("watchlist|${item.type}|${item.metaId}")
                }
            }
            db.favoriteDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("favorites|${item.type}|${item.metaId}")
                }
            }
            db.titleStatusDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("title_statuses|${item.type}|${item.metaId}")
                }
            }
            db.customListDao().getAllItems().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("custom_list_items|${item.type}|${item.metaId}")
                }
            }
        }
    }

    // --- Library artwork backfill ----------------------------------------------------------------------
    /** Run the backfill only when the set of items missing a poster differs from the one
     *  recorded after the last successful run. */
    suspend fun backfillLibraryArtworkOnce() {
        val keys = missingLibraryPosterKeys()
        // An unchanged set skips the work. A failed backfill does not record the set, so the next
        // call tries again.
        if (keys == libraryArtworkBackfillFingerprint) return
        if (runCatching { backfillLibraryArtwork() }.isSuccess) {
            libraryArtworkBackfillFingerprint = keys
        }
    }

    /** Scans library, favorite, status, and list items with no saved poster and tries once to
     *  salvage a real one from metadata. Returns how many were updated. */
    suspend fun backfillLibraryArtwork(): Int = withContext(Dispatchers.IO) {
        class ArtworkJob(
            val type: String,
            val metaId: String,
            val currentPoster: String?,
            val currentLogo: String?,
            val save: suspend (poster: String, logo: String?) -> Unit,
        )

        /** Memoized metadata lookup bounded to 10s. Successes and misses (null) are both cached. */
        suspend fun metaFor(type: String, metaId: String): MetaDetail? {
            val cacheKey = "$type|$metaId"
            libraryArtworkCache[cacheKey]?.let { return it.takeIf { m -> m.id.isNotBlank() } }
            val meta = withTimeoutOrNull(10_000) { MetaLookup(this@StreamRepository, type, metaId)() }
            /**
             * A miss is stored as a blank-id MetaDetail, which the check above turns back into
             * null.
             */
            libraryArtworkCache[cacheKey] = meta ?: MetaDetail(id = "", type = type, name = "")
            return meta
        }

        // Jobs are built up front from four tables, and each save closure writes back to the table
        // its item came from.
        val jobs = mutableListOf<ArtworkJob>()
        for (item in db.watchlistDao().getAll()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                upsertWatchlistArtwork(item, poster, logo)
            }
        }
        for (item in db.favoriteDao().getAll()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                upsertFavoriteArtwork(item, poster, logo)
            }
        }
        for (item in db.titleStatusDao().getAll()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                BackfillTitleStatusWriter(this@StreamRepository, item)(poster, logo)
            }
        }
        for (item in db.customListDao().getAllItems()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                BackfillCustomListWriter(this@StreamRepository, item)(poster, logo)
            }
        }
        if (jobs.isEmpty()) return@withContext 0
        // Cap how many metadata lookups run at once.
        val gate = Semaphore(artworkBackfillConcurrency)
        val updated = AtomicInteger(0)
        coroutineScope {
            for (job in jobs) {
                launch {
                    gate.withPermit {
                        val meta = metaFor(job.type, job.metaId) ?: return@withPermit
                        // A meta without a poster leaves the item untouched, even when a logo
                        // could be found.
                        val poster = meta.poster?.takeIf { it.isNotBlank() } ?: return@withPermit
                        val persistedLogo = job.currentLogo?.takeIf { it.isNotBlank() }
                        // Logo order: the TMDb logo, then the logo saved on the series' latest
                        // playback row, then the item's saved logo, then the meta's own logo.
                        val logo = tmdbLogoFor(job.type, meta)?.takeIf { it.isNotBlank() }
                            ?: neEpisodeScreenLogoFor(job.type, job.metaId, meta)?.takeIf { it.isNotBlank() }
                            ?: persistedLogo
                            ?: meta.logo
                        job.save(poster, logo)
                        // AtomicInteger because jobs finish on different threads; the count is of
                        // saves, not lookups.
                        updated.incrementAndGet()
                    }
                }
            }
        }
        updated.get()
    }

    /** The TMDB logo for [meta] when TMDB enrichment is active and finds one; null otherwise. */
    private suspend fun tmdbLogoFor(type: String, meta: MetaDetail): String? {
        // Only movies and series are enriched. A failure gives null, so the next logo source is
        // tried.
        if (type != "movie" && type != "series") return null
        return runCatching { enrichFromTmdb(meta) }.getOrNull()?.logo
    }

    /** For a series, the logo saved with its latest playback row (the one the episode screens show). */
    private suspend fun neEpisodeScreenLogoFor(type: String, metaId: String, meta: MetaDetail): String? {
        if (type != "series") return null
        // Rows match by metaId or by the meta's imdbId; the newest updatedAt wins, and a null logo
        // on that row falls through to the next source.
        return runCatching { db.playbackDao().getAll() }.getOrDefault(emptyList())
            .filter { it.metaId == metaId || (meta.imdbId != null && it.imdbId == meta.imdbId) }
            .maxByOrNull { it.updatedAt }?.logo
    }

    fun observeWatchlistItem(key: String) = db.watchlistDao().observeByKey(key)

    suspend fun toggleWatchlist(
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String?,
    ) = withContext(Dispatchers.IO) {
        // The read and the write share writeMutex, so two toggles at once cannot both see the item
        // missing and insert it, or both delete it.
        writeMutex.withLock {
            // The addonId|type|metaId key is shared with favorites and statuses, so the same title
            // from two addons is two entries.
            val key = "$addonId|$type|$metaId"
            val existing = db.watchlistDao().getByKey(key)
            if (existing != null) {
                db.watchlistDao().deleteByKey(key)
            } else {
                db.watchlistDao().upsert(
                    WatchlistItem(
                        key = key,
                        addonId = addonId,
                        type = type,
                        metaId = metaId,
                        name = name,
                        poster = poster,
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
        // The listener fires after the lock is released, on every toggle, whether it added or
        // removed.
        onWatchlistChanged?.invoke()
    }

    suspend fun toggleFavorite(
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String?,
    ) {
        withContext(Dispatchers.IO) {
            // Same read-then-write as toggleWatchlist, but no listener is invoked.
            writeMutex.withLock {
                val key = "$addonId|$type|$metaId"
                val existing = db.favoriteDao().getByKey(key)
                if (existing != null) {
                    db.favoriteDao().deleteByKey(key)
                } else {
                    db.favoriteDao().upsert(
                        FavoriteItem(
                            key = key,
                            addonId = addonId,
                            type = type,
                            metaId = metaId,
                            name = name,
                            poster = poster,
                            System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

    // Writes a title's status under the write mutex; "nexttowatch" is kept in the watchlist
    // instead of the status table. The listener fires only when the watchlist itself changed.
    suspend fun setPlavioStatus(
        addonId: String, type: String, metaId: String,
        name: String, poster: String?, status: String?
    ) {
        withContext(Dispatchers.IO) {
            val changed = writeMutex.withLock {
                val k = "$addonId|$type|$metaId"
                when (status) {
                    null -> {
                        // The existence check must come before the delete. When a status row
                        // existed, the watchlist is left alone; only a title without a status
                        // loses its watchlist entry.
                        val titleDeleted = db.titleStatusDao().getByKey(k) != null
                        db.titleStatusDao().deleteByKey(k)
                        if (titleDeleted) false
                        else db.watchlistDao().getByKey(k)?.let { db.watchlistDao().deleteByKey(k); true } ?: false
                    }
                    "nexttowatch" -> {
                        // Moving to nexttowatch deletes any status row and adds a watchlist entry
                        // only if missing; changed is true only when the entry was added.
                        db.titleStatusDao().deleteByKey(k)
                        if (db.watchlistDao().getByKey(k) == null) {
                            db.watchlistDao().upsert(
                                WatchlistItem(k, addonId, type, metaId, name, poster, System.currentTimeMillis())
                            )
                            true
                        } else false
                    }
                    else -> {
                        db.titleStatusDao().upsert(
                            TitleStatusItem(k, addonId, type, metaId, name, poster, status, System.currentTimeMillis())
                        )
                        // Any other status moves the title out of the watchlist; changed reports
                        // whether an entry was removed.
                        db.watchlistDao().getByKey(k)?.let { db.watchlistDao().deleteByKey(k); true } ?: false
                    }
                }
            }
            if (changed) onWatchlistChanged?.invoke()
        }
    }

    fun trackingWrites(): TrackingWrites = TrackingWrites(settings)

    // ── Followed series ──────────────────────────────────────────────────────

    /**
     * The series the user "follows": own watchlist, plus Trakt watchlist + Up Next and
     * Simkl Watching/Planning, status entries and custom lists, deduped by id.
     * The result is cached for five minutes.
     */
    suspend fun followedSeries(): List<FollowedSeries> = withContext(Dispatchers.IO) {
        val cached = followedSeriesCache
        if (cached != null && System.currentTimeMillis() - cached.first < 5 * 60 * 1000L) {
            return@withContext cached.second
        }

        val out = LinkedHashMap<String, FollowedSeries>()
        // The first source wins for the name and addonId, and blank ids are skipped. The local
        // watchlist is read first, so its entry beats the same id from a tracker.
        fun add(id: String, addonId: String, name: String) {
            if (id.isNotBlank() && id !in out) out[id] = FollowedSeries(id, addonId, name)
        }

        runCatching { db.watchlistDao().getAll() }.getOrDefault(emptyList())
            .filter { it.type == "series" }.forEach { add(it.metaId, it.addonId, it.name) }

        val trackingWrites = trackingWrites()
        // Each source is wrapped in runCatching, so a signed-out or unreachable service adds
        // nothing without stopping the others.
        runCatching { trackingWrites.traktWatchlist() }.getOrNull().orEmpty()
            .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }

        // Up Next items, like Simkl Watching items below, are taken without a type filter.
        runCatching { TraktManager(settings).validAccessToken() }.getOrNull()?.let { tok ->
            runCatching { TraktApi().getUpNext(tok, 50) }.getOrDefault(emptyList())
                .forEach { add(it.imdbId, "", it.title) }
        }

        runCatching { SimklManager(settings).validAccessToken() }.getOrNull()?.let { tok ->
            val simkl = SimklApi()
            runCatching { simkl.getPlanToWatch(tok) }.getOrDefault(emptyList())
                .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
            // Watching entries need no type filter here; planning entries above are filtered to
            // series.
            runCatching { simkl.getWatching(tok) }.getOrDefault(emptyList())
                .forEach { add(it.imdbId, "", it.title) }
        }

        // Simkl titles with a status (the status-sync table) plus user-created lists.
        runCatching { trackingWrites.simklAllWithStatus() }.getOrNull().orEmpty()
            .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
        runCatching { trackingWrites.simklCustomLists() }.getOrNull().orEmpty().forEach { list ->
            runCatching { trackingWrites.simklCustomListItems(list.id) }.getOrNull().orEmpty()
                .filter { it.type == "series" }.forEach { add(it.imdbId, "", it.title) }
        }

        val result = out.values.toList()
        // The list is cached even when a service failed, so that partial list is returned for the
        // next five minutes.
        followedSeriesCache = System.currentTimeMillis() to result
        result
    }

    suspend fun followedMovies(): List<FollowedSeries> = withContext(Dispatchers.IO) {
        val cachePair = followedMoviesCache
        // Same cache rule as followedSeries, using FOLLOWED_CACHE_TTL_MS (five minutes).
        if (cachePair != null && System.currentTimeMillis() - cachePair.first < FOLLOWED_CACHE_TTL_MS) {
            return@withContext cachePair.second
        }

        val out = LinkedHashMap<String, FollowedSeries>()
        fun add(metaId: String, addonId: String, name: String) {
            // putIfAbsent keeps the first source's entry, as in followedSeries.
            if (metaId.isNotBlank() && out.putIfAbsent(metaId, FollowedSeries(metaId, addonId, name)) == null) Unit
        }
        // Local watchlist (movies)
        runCatching { db.watchlistDao().getAll() }.getOrDefault(emptyList())
            .filter { it.type == "movie" }
            .forEach { add(it.metaId, it.addonId, it.name) }
        // Trakt watchlist + Simkl plan-to-watch, status and custom lists (movies)
        val writes = trackingWrites()
        runCatching { writes.traktWatchlist() }.getOrNull().orEmpty()
            .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        // Only plan-to-watch is read from the Simkl API for movies; Watching and Trakt Up Next are
        // not used here.
        val simklToken = runCatching { SimklManager(settings).validAccessToken() }.getOrNull()
        if (simklToken != null) {
            runCatching { SimklApi().getPlanToWatch(simklToken) }.getOrDefault(emptyList())
                .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        }
        runCatching { writes.simklAllWithStatus() }.getOrNull().orEmpty()
            .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        runCatching { writes.simklCustomLists() }.getOrNull().orEmpty().forEach { info ->
            runCatching { writes.simklCustomListItems(info.id) }.getOrNull().orEmpty()
                .filter { it.type == "movie" }.forEach { add(it.imdbId, "", it.title) }
        }
        val result = out.values.toList()
        followedMoviesCache = System.currentTimeMillis() to result
        result
    }

    /** Marks an episode watched or unwatched in the local watched marks. */
    suspend fun setLocalWatched(metaId: String, season: Int, episode: Int, watched: Boolean) =
        withContext(Dispatchers.IO) {
            // The top-level setLocalWatched takes its arguments in a different order: season,
            // episode, metaId.
            setLocalWatched(season, episode, metaId, watched, this@StreamRepository)
            Unit
        }

    /**
     * addon name → its logo URL, from the user's enabled installed addons.
     * Addons without a logo are left out.
     */
    suspend fun addonLogosByName(): Map<String, String> = withContext(Dispatchers.IO) {
        // Keyed by name, so of two addons with the same name, the later one's logo is kept.
        enabledAddons()
            .filter { it.logoUrl.isNotBlank() }
            .associate { it.name to it.logoUrl }
    }

    /** Whether a library-sync backend is linked. */
    fun librarySyncLinked(): Boolean = LibrarySyncManager(db, settings).isLinked()

    // Written only through setTvZapList, so the list and the start index are set together.
    @Volatile var pendingTvChannels: List<TvChannelRef>? = null
        private set
    @Volatile var pendingTvIndex: Int = 0

    /** Register channels for TV zap; the start index is clamped to the list. */
    fun setTvZapList(channels: List<TvChannelRef>, index: Int) {
        pendingTvChannels = channels
        // Example: index 7 with five channels becomes 4, and -1 becomes 0. An empty list stores 0,
        // because coerceIn throws on an empty range.
        pendingTvIndex = if (channels.isEmpty()) 0 else index.coerceIn(channels.indices)
    }

    // Guards the read-then-write sequences on the library tables and the M3U playlist list.
    internal val writeMutex = Mutex()

    suspend fun syncLibraryWithServices(): String {
        val summary = LibrarySyncManager(db, settings).sync()
        return summary.text
    }

    /** Import M3U playlist. Parsing runs in background. */
    suspend fun addM3uPlaylist(url: String): Result<Int> = withContext(Dispatchers.IO) {
        // URL cleanup, the http(s) check and the duplicate check under writeMutex live in the body.
        addM3uPlaylistBody(url)
    }

    /** Remove one playlist and its cached rows/favorites/recents. */
    suspend fun removeM3uPlaylist(url: String) {
        withContext(Dispatchers.IO) {
            writeMutex.withLock {
                // Playlists are matched by M3uParser.comparisonKey, so URL spellings that
                // normalise the same count as one playlist.
                val norm = M3uParser.comparisonKey(url)
                // Channel URLs come from memory when cached, else from the persisted rows, where
                // each item's id is the channel URL. They are needed to clear the favorites and
                // recents that point at this playlist's channels.
                val channels = m3uMemoryCache[norm]?.second ?: m3uDiskRows(url).flatMap { row ->
                    CatalogCodec.decodeMetas(row.itemsJson).map { m -> M3uChannel(m.name, m.id, m.poster, null) }
                }
                val refs = channels.map { "m3u|${it.url}" }.toSet()
                settings.m3uPlaylists = settings.m3uPlaylists.filterNot { M3uParser.comparisonKey(it) == norm }
                if (refs.isNotEmpty()) {
                    settings.liveFavorites = settings.liveFavorites - refs
                    settings.liveRecent = settings.liveRecent.filterNot { it in refs }
                }
                m3uMemoryCache.remove(norm)
                db.catalogCacheDao().deleteM3uPlaylist(url)
                db.catalogCacheDao().deleteM3uPlaylist(norm)
            }
        }
    }

    /** Load all saved M3U playlists in parallel, collecting their rows and per-playlist errors. */
    suspend fun loadM3uRows(): M3uLoadResult = withContext(Dispatchers.IO) {
        val urls = settings.m3uPlaylists
        if (urls.isEmpty()) return@withContext M3uLoadResult(emptyList(), emptyList())
        // Playlists load in parallel. A fetch failure comes back as a Result and is turned into an
        // error string, so one bad playlist does not fail the rest.
        val parts = coroutineScope {
            urls.map { url ->
                async { loadOnePlaylist(url) }
            }.awaitAll()
        }
        M3uLoadResult(
            rows = parts.flatMap { it.first },
            errors = parts.mapNotNull { it.second }
        )
    }

    internal suspend fun loadOnePlaylist(url: String): Pair<List<CatalogRow>, String?> {
        val host = playlistHost(url)
        // On failure, the persisted rows are used whatever their age, and the error text notes
        // that cached channels are shown. With no cached rows, the playlist contributes only the
        // error.
        val fetched = getM3uChannels(url).fold(
            onSuccess = { chans ->
                m3uChannelsToRows(url, host, chans) to null
            },
            onFailure = { e ->
                val cached = m3uDiskRows(url)
                val rows = cached.map { row ->
                    CatalogRow(
                        addonId = row.addonId,
                        addonName = row.addonName,
                        baseUrl = row.baseUrl,
                        catalogName = row.catalogName,
                        type = row.type,
                        catalogId = row.catalogId,
                        items = CatalogCodec.decodeMetas(row.itemsJson)
                    )
                }.filter { it.items.isNotEmpty() }
                val err = "$host: ${readableM3uError(e)}"
                if (rows.isNotEmpty()) rows to "$err — showing cached channels"
                else emptyList<CatalogRow>() to err
            }
        )
        return fetched
    }

    /** Returns the channels of an M3U/M3U8 playlist, via memory → disk → network. Never throws. */
    internal suspend fun getM3uChannels(url: String): Result<List<M3uChannel>> {
        val key = M3uParser.comparisonKey(url)
        val now = System.currentTimeMillis()

        // Memory entries under 15 minutes win. Disk rows are used only when every group row is
        // under 15 minutes old, and they refill memory.
        m3uMemoryCache[key]?.let { (at, channels) ->
            if (now - at < M3U_MEMORY_TTL) return Result.success(channels)
        }

        val rows = m3uDiskRows(url)
        if (rows.isNotEmpty() && rows.all { now - it.fetchedAt < M3U_PERSIST_TTL }) {
            val channels = rows.flatMap { row ->
                val group = row.catalogName.takeUnless { it == "All channels" }
                // The item id holds the channel URL and the poster its logo. The "All channels"
                // row maps back to a null group.
                CatalogCodec.decodeMetas(row.itemsJson).map {
                    M3uChannel(name = it.name, url = it.id, logo = it.poster, group = group)
                }
            }
            m3uMemoryCache[key] = now to channels
            return Result.success(channels)
        }

        // A network success refreshes memory and replaces the disk rows. A failure is returned
        // unchanged, so loadOnePlaylist can fall back to cached rows.
        return M3uParser.fetch(url).onSuccess { channels ->
            m3uMemoryCache[key] = now to channels
            writeM3uDiskRows(url, playlistHost(url), channels, now)
        }
    }

    /** Persisted snapshot rows for one playlist (all of its group rows). Never throws. */
    private suspend fun m3uDiskRows(url: String): List<CatalogCache> {
        val key = M3uParser.comparisonKey(url)
        return runCatching {
            // Reads the whole catalog cache and filters in memory by the m3u addon id and the
            // normalised URL.
            db.catalogCacheDao().getAll().filter {
                it.addonId == M3U_ADDON && M3uParser.comparisonKey(it.baseUrl) == key
            }
        }.getOrDefault(emptyList())
    }

    /** Persists a downloaded snapshot, replacing the playlist's old rows. Errors are ignored. */
    private suspend fun writeM3uDiskRows(
        url: String,
        host: String,
        channels: List<M3uChannel>,
        now: Long,
    ) {
        runCatching {
            val dao = db.catalogCacheDao()
            // Old rows are deleted first, so groups that vanished from the playlist do not linger.
            // A failed delete or write is swallowed, and memory still holds the new channels.
            dao.deleteM3uPlaylist(url)
            db.catalogCacheDao().upsertAll(
                m3uChannelsToRows(url, host, channels).map {
                    CatalogCache(
                        key = "${it.addonId}|${it.type}|${it.catalogId}",
                        addonId = it.addonId,
                        addonName = it.addonName,
                        baseUrl = it.baseUrl,
                        type = it.type,
                        catalogId = it.catalogId,
                        catalogName = it.catalogName,
                        itemsJson = cappedItemsJson(it.items),
                        fetchedAt = now,
                    )
                }
            )
        }
    }

    /**
     * Groups channels into per-group catalog rows; channels without a group go to "All channels".
     */
    private fun m3uChannelsToRows(
        playlistUrl: String,
        host: String,
        channels: List<M3uChannel>,
    ): List<CatalogRow> {
        if (channels.isEmpty()) return emptyList()
        // Blank groups join "All channels". catalogId combines the hashes of the normalised URL
        // and the group name, so the same group in two playlists gets different ids.
        return channels.groupBy { it.group?.takeIf(String::isNotBlank) ?: "All channels" }
            .map { (group, chans) ->
                CatalogRow(
                    addonId = M3U_ADDON,
                    addonName = host,
                    baseUrl = playlistUrl,
                    type = "tv",
                    catalogId = "m3u:${M3uParser.comparisonKey(playlistUrl).hashCode()}:${group.hashCode()}",
                    catalogName = group,
                    items = chans.map { MetaPreview(it.url, "tv", it.name, it.logo) },
                )
            }
    }

    /** Display name for a playlist: its host without "www.", or "IPTV". */
    private fun playlistHost(url: String): String = runCatching {
        // A URL that fails to parse or has no host yields "IPTV".
        URI(url).host?.removePrefix("www.").orEmpty()
    }.getOrDefault("").ifBlank { "IPTV" }

    private fun readableM3uError(e: Throwable): String = when (e) {
        is UnknownHostException -> "couldn't reach the server (check your connection)"
        is SocketTimeoutException -> "the server took too long to respond"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "couldn't load the playlist"
    }

    // ---- Live-TV favourites / recents (kept in settings) ----
    fun toggleLiveFavorite(key: String) {
        val f = settings.getLiveFavorites().toMutableSet()
        // add returns false when the key was already present, which then removes it.
        if (!f.add(key)) f.remove(key)
        settings.setLiveFavorites(f)
    }
    fun pushLiveRecent(key: String) {
        // Moves the key to the front, drops its older copy and keeps the 20 most recent.
        settings.setLiveRecent((listOf(key) + settings.getLiveRecent().filter { it != key }).take(20))
    }

    // ---------------- subtitles (manual search) ----------------

    suspend fun searchSubtitles(type: String, imdbId: String): List<Subtitle> = withContext(Dispatchers.IO) {
        searchSubtitles(this@StreamRepository, type, imdbId)
    }

    /**
     * Fill in missing logo URLs on installed addons by fetching each one's manifest.
     * Failures are ignored per addon, so the remaining addons are still processed.
     */
    suspend fun backfillAddonLogos() = withContext(Dispatchers.IO) {
        // Calls api directly rather than through addonRequest, so these manifest fetches are not
        // gated and run one after another.
        val dao: AddonDao = db.addonDao()
        dao.getAll().forEach { addon: InstalledAddon ->
            if (addon.logoUrl.isBlank()) {
                try {
                    val manifest = api.fetchManifest(addon.baseUrl)
                    val logo = manifest.logo?.takeIf { it.isNotBlank() }
                    if (logo != null) dao.upsert(addon.copy(logoUrl = logo))
                } catch (e: Exception) {
                    // Skip this addon and continue with the next one.
                }
            }
        }
    }

    /**
     * Fetches each preinstall manifest, moves stored addons off their legacy base URLs and
     * installs every preinstall addon once. A failure for one addon skips to the next.
     */
    suspend fun ensurePreinstalledAddons() = withContext(Dispatchers.IO) {
        val pmetaUrl = AppConfig.pmetaManifestUrl()
        // listOfNotNull drops a null pmeta URL, leaving only the fixed manifest.
        val preinstallUrls = listOfNotNull(
            HD_MANIFEST_URL,
            pmetaUrl,
        )
        preinstallUrls.forEach { url ->
            try {
                val base = StremioApi.normalizeBaseUrl(url)
                val manifest = addonRequest { api.fetchManifest(base) }
                // The row is found by the manifest's id rather than by URL, so a row still on an
                // old base URL is found.
                val existing = db.addonDao().getAll().firstOrNull { installed -> installed.id == manifest.id }
                // Rows on a retired base URL move to the current base and their caches are
                // dropped. This runs on every call, before the preinstall-done check.
                if (
                    existing != null &&
                    url == HD_MANIFEST_URL &&
                    (existing.baseUrl == LEGACY_HD_WORKER_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_HD_VERCEL_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_HD_WORKER_BASE_URL ||
                        existing.baseUrl == LEGACY_HD_VERCEL_BASE_URL)
                ) {
                    db.addonDao().upsert(existing.copy(baseUrl = base))
                    invalidateAddonCaches(existing.id)
                }
                if (
                    existing != null &&
                    url == pmetaUrl &&
                    (existing.baseUrl == LEGACY_META_VERCEL_MANIFEST_URL ||
                        existing.baseUrl == LEGACY_META_VERCEL_BASE_URL)
                ) {
                    db.addonDao().upsert(existing.copy(baseUrl = base))
                    invalidateAddonCaches(existing.id)
                }
                // An id already marked done stops here, so an addon the user removed is not
                // installed again.
                if (settings.isPreinstallDone(manifest.id)) return@forEach
                val result = addAddonFromUrl(url)
                result.getOrNull()?.let { addon ->
                    if (existing == null) {
                        db.addonDao().upsert(addon.copy(enabled = true))
                    }
                    settings.setPreinstallDone(manifest.id)
                }
            } catch (e: Exception) {
                // Skip this addon and continue with the next one.
            }
        }
    }

    /**
     * Removes preinstalled addons whose id or base URL matches a retired addon, then marks
     * the retired ids and the removed ids as preinstall-done.
     */
    suspend fun removeRetiredPreinstalledAddons() {
        withContext(Dispatchers.IO) {
            // Retired ids removed whenever their row is preinstalled.
            val userAdded =
                mapOf(
                    "community.plaviohd.private" to "https://addon.plavio.site",
                    "org.stremio.opensubtitlesv3" to "https://opensubtitles-v3.strem.io",
                    "com.subsense.nepiraw" to "https://subsense.nepiraw.com",
                    "com.linvo.cinemeta" to "https://v3-cinemeta.strem.io"
                )
            // Retired ids removed only while their row is preinstalled and disabled.
            val legacySeed =
                mapOf(
                    "com.cncverse.stremiobridge" to "https://cncverse.dpdns.org",
                    "com.penguplay" to "https://pengu.uk",
                    "org.boringways.pipe" to "https://pipe.boringways.workers.dev/eyJzdCI6Imh0dHAifQ"
                )
            // Bases are normalised on both sides, so case, a trailing slash or a trailing
            // manifest.json do not prevent a match.
            val userBases = userAdded.values.map { normalizeRetiredBase(it) }.toSet()
            val seedBases = legacySeed.values.map { normalizeRetiredBase(it) }.toSet()
            val toRemove = linkedSetOf<String>()
            for (row in db.addonDao().getAll()) {
                val base = normalizeRetiredBase(row.baseUrl)
                val matchesUser = userAdded.containsKey(row.id) || base in userBases
                val matchesSeed = legacySeed.containsKey(row.id) || base in seedBases
                // Example: a preinstalled, enabled row on a legacySeed base is kept, and once
                // disabled it is removed. A preinstalled row matching userAdded is removed
                // whatever its enabled state.
                val retiredOldSeed = matchesSeed && row.preinstalled && !row.enabled
                val retiredOldUserRow =
                    matchesUser && row.preinstalled
                when {
                    // A row matching both maps follows the userAdded rule only.
                    retiredOldUserRow || (!matchesUser && retiredOldSeed) -> {
                        toRemove.add(row.id)
                        removeAddon(row.id)
                    }
                }
            }
            // Mark the retired and removed ids as preinstall-done.
            (
                userAdded.keys + legacySeed.keys + toRemove
            ).forEach { settings.setPreinstallDone(it) }
        }
    }

    private fun normalizeRetiredBase(raw: String): String {
        // Keeps the scheme, host, explicit port and path, lower-casing only the scheme and host
        // and dropping a trailing manifest.json; the query and fragment are discarded. Input
        // without a scheme or host, or that fails to parse, is just trimmed and lower-cased.
        val trimmed = raw.trim().trimEnd('/')
        return try {
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase() ?: return trimmed.lowercase()
            val host = uri.host?.lowercase() ?: return trimmed.lowercase()
            val path = (uri.path ?: "").removeSuffix("/manifest.json").trimEnd('/')
            val port = if (uri.port >= 0) ":${uri.port}" else ""
            "$scheme://$host$port$path"
        } catch (_: Exception) {
            trimmed.lowercase()
        }
    }

    /** Does nothing. */
    suspend fun removePreinstalledPublicHd() {
    }

    /** Installs the bundled addons whose ids are not yet marked as preinstall-done. */
    suspend fun ensureBundledAddons() {
        withContext(Dispatchers.IO) {
            for (manifestUrl in listOf("https://hdhub.thevolecitor.qzz.io/manifest.json")) {
                try {
                    val base = StremioApi.normalizeBaseUrl(manifestUrl)
                    // Uses fetchManifestAtUrl on the normalised base, where
                    // ensurePreinstalledAddons calls fetchManifest.
                    val manifest = addonRequest { api.fetchManifestAtUrl(base) }
                    val existing =
                        db.addonDao().getAll().firstOrNull { it.id == manifest.id }
                    // Skip ids already marked as preinstall-done.
                    if (settings.isPreinstallDone(manifest.id)) continue
                    // An id already installed is only marked done, so the user's settings for it
                    // are untouched.
                    if (existing != null) {
                        settings.setPreinstallDone(manifest.id)
                        continue
                    }
                    // Installed rows are forced enabled and marked not preinstalled, so the
                    // preinstalled checks in removeRetiredPreinstalledAddons do not match them.
                    addAddonFromUrl(manifestUrl).onSuccess { a ->
                        db.addonDao().upsert(
                            a.copy(
                                enabled = true,
                                preinstalled = false
                            )
                        )
                        settings.setPreinstallDone(manifest.id)
                    }
                } catch (e: Exception) {
                    // Skip this addon and go on with the next one.
                }
            }
        }
    }

    /**
     * Encodes [items] as metas JSON of at most 900000 UTF-8 bytes by dropping items and,
     * for a single remaining item, clipping its fields.
     */
    private fun cappedItemsJson(items: List<MetaPreview>): String {
        fun bytes(s: String): Int = s.toByteArray(Charsets.UTF_8).size

        var fitted = items
        var json = CatalogCodec.encodeMetas(fitted)
        // Halves the list each round, dropping from the end, so a 1 000-item list that is too big
        // tries 500, then 250, and so on, keeping the first items. A single item is clipped once;
        // if it is still too big, the list becomes empty.
        while (bytes(json) > 900_000 && fitted.isNotEmpty()) {
            if (fitted.size > 1) {
                val drop = maxOf(1, fitted.size / 2)
                fitted = fitted.dropLast(drop)
            } else {
                val m = fitted.single()
                val clipped =
                    m.copy(
                        name = m.name.take(256),
                        description = m.description?.take(2000),
                        poster = m.poster?.take(2000),
                        background = m.background?.take(2000),
                        logo = m.logo?.take(2000)
                    )
                fitted = listOf(clipped)
                json = CatalogCodec.encodeMetas(fitted)
                if (bytes(json) <= 900_000) return json
                fitted = emptyList()
            }
            json = CatalogCodec.encodeMetas(fitted)
        }
        if (bytes(json) > 900_000) return "[]"
        return json
    }

    // ---------------- Backup ----------------

    /**
     * Build a backup JSON string on [Dispatchers.IO]. Failures other than cancellation are
     * returned as a failed [Result].
     */
    suspend fun exportBackupJson(
        enabledCategories: Set<String>? = null,
        includePrivateAddonUrls: Boolean = false
    ): Result<String> =
        try {
            withContext(Dispatchers.IO) {
                buildBackupJson(enabledCategories, includePrivateAddonUrls)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    fun previewBackupJson(json: String): Result<BackupPreview> = try {
        // Runs the full validation without touching the database; absent sections count as 0.
        // Favorites and statuses are not counted.
        val backup = parseBackup(json)
        Result.success(
            BackupPreview(
                backup.version,
                backup.addons?.size ?: 0,
                backup.watchlist?.size ?: 0,
                backup.playback?.size ?: 0,
                backup.lists?.size ?: 0,
                backup.listItems?.size ?: 0
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun importBackupJson(json: String): Result<Unit> = try {
            // Parsing and validation happen before any write, so a malformed file fails without
            // changing anything.
            val backup = parseBackup(json)
            withContext(Dispatchers.IO) {
            // Snapshot preferences so a failed import can restore them before rethrowing.
            val previousPrefs = settings.exportAllPrefs().toMutableMap()
            try {
                db.withTransaction {
                    // Preferences are written inside the transaction block but are not part of it;
                    // the catch blocks below handle their rollback.
                    // Tables present in the backup are replaced, caches cleared, then settings and keys.
                    importParsedBackup(backup)
                    settings.normalizeAfterRestore()
                }
            } catch (e: CancellationException) {
                // Preferences are restored on cancellation as well, matching the table rollback.
                settings.importAllPrefs(previousPrefs)
                throw e
            } catch (e: Exception) {
                settings.importAllPrefs(previousPrefs)
                throw e
            }

            // The profile photo is restored after the transaction; if this optional
            // write fails, the rest of the backup remains imported.
            backup.profilePhotoBase64?.let { encoded ->
                runCatching { settings.writeProfilePhoto(Base64.decode(encoded, Base64.DEFAULT)) }
            }
            // Failures while restoring addon URLs are ignored, and the import still reports
            // success.
            backup.addonUrls?.let { runCatching { restorePortableAddonUrls(it) } }

            // In-memory caches are dropped after the data changed, so the next reads rebuild from
            // the restored tables and addons.
            manifestCache.clear()
            catalogCache = emptyList()
            trailersCache = null
            tvRowsMemoryCache = null
            Result.success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    fun emptyBackupJson(): Result<String> = try {
        // Produces a version 2 document with every section present but empty, which satisfies
        // parseBackup's rule that version 2 carries both custom-list sections.
        Result.success(JSONObject().apply {
            put("format", "plavio-backup")
            put("version", 2)
            put("exportedAt", System.currentTimeMillis())
            put("appVersion", "0.14.12")
            put("coverage", "settings,addons,watchlist,favorites,plavioStatuses,playback,customLists; downloads excluded")
            put("settings", JSONObject())
            put("addons", JSONArray()); put("watchlist", JSONArray()); put("favorites", JSONArray())
            put("plavioStatuses", JSONArray())
            put("playback", JSONArray()); put("customLists", JSONArray()); put("customListItems", JSONArray())
        }.toString())
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Validates a backup document and turns its JSON sections into a [ParsedBackup].
     * Any malformed, oversized or inconsistent section throws [IllegalArgumentException].
     */
    internal fun parseBackup(json: String): ParsedBackup {
        // The size is checked in UTF-8 bytes before parsing; 10 MiB is 10 485 760 bytes.
        if (json.toByteArray(Charsets.UTF_8).size > 10 * 1024 * 1024) throw IllegalArgumentException("Backup exceeds the 10 MiB safety limit.")
        val root = JSONObject(json)
        require(root.opt("format") as? String == "plavio-backup") { "Not a Plavio backup file." }
        // version must be a JSON number. 2.0 passes as 2, while 1.5 fails because it differs from
        // its integer part.
        val versionNumber = root.opt("version") as? Number ?: throw IllegalArgumentException("Backup version is missing or invalid.")
        val version = versionNumber.toInt()
        require(version in 1..2 && versionNumber.toDouble() == version.toDouble()) { "This backup version is not supported." }
        // An absent settings key gives null; a settings value that is present but not an object is
        // an error.
        val settingsObject = if (root.has("settings")) root.get("settings") as? JSONObject ?: throw IllegalArgumentException("Backup settings must be an object.") else null
        require((settingsObject?.length() ?: 0) <= 2_000) { "Too many settings in backup." }
        val settings = settingsObject?.let { raw ->
            buildMap {
                raw.keys().forEach { key ->
                    require(key.length <= 120)
                    // Keys that look like credentials are skipped silently rather than failing the
                    // import.
                    if (!isSecretPreference(key)) {
                        // Allowed values are null, arrays of up to 1 000 strings (stored as a
                        // set), strings up to 32 768 chars, booleans and numbers. Nested objects
                        // fail.
                        put(key, when (val value = raw.get(key)) {
                            JSONObject.NULL -> null
                            is JSONArray -> (0 until value.length()).also { require(value.length() <= 1_000) }.map { index -> value.get(index) as? String ?: throw IllegalArgumentException("Failed requirement.") }.toSet()
                            is String -> value.also { require(it.length <= 32_768) }
                            is Boolean, is Int, is Long, is Double -> value
                            else -> throw IllegalArgumentException("Invalid setting value for $key.")
                        })
                    }
                }
            }
        }
        val addons = parseBackupArray(root, "addons")?.map { o ->
            val id = o.parseBackupStr("id", maxLength = 300)!!
            val sourceUrl = o.parseBackupStr("baseUrl", maxLength = 8_192)!!.also { require(isHttpUrl(it)) { "Addon URL must be an HTTP(S) URL." } }
            // An addon flagged encryptedUrlRequired is restored disabled, with a placeholder URL
            // built from its origin; other URLs go through safeBackupUrl.
            val encryptedUrlRequired = o.parseBackupBool("encryptedUrlRequired", false)
            InstalledAddon(
                id = id, name = o.parseBackupStr("name", maxLength = 512)!!,
                version = o.parseBackupStr("version", false, 128) ?: "",
                description = o.parseBackupStr("description", false, 4_096) ?: "",
                baseUrl = if (encryptedUrlRequired) lockedAddonUrlPlaceholder(sourceUrl) else safeBackupUrl(sourceUrl),
                types = o.parseBackupStr("types", false, 1_000) ?: "",
                resources = o.parseBackupStr("resources", false, 1_000) ?: "catalog,meta,stream",
                preinstalled = o.parseBackupBool("preinstalled", false),
                enabled = o.parseBackupBool("enabled", true) && !encryptedUrlRequired,
                configurable = o.parseBackupBool("configurable", false),
                showOnHome = o.parseBackupBool("showOnHome", true),
                logoUrl = o.parseBackupStr("logoUrl", false, 8_192)?.let { safeAddonAuxUrl(it) }.orEmpty(),
                sortOrder = o.parseBackupNum("sortOrder", 0L).toInt(),
                starred = o.parseBackupBool("starred", false),
                addedAt = o.parseBackupNum("addedAt", 0L),
            )
        }?.also { require(it.map(InstalledAddon::id).distinct().size == it.size) { "Duplicate addon ids." } }
        // Keys must be unique within each library section, otherwise the whole import is rejected.
        val watchlist = parseBackupArray(root, "watchlist")?.map { o -> WatchlistItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), o.parseBackupNum("addedAt", 0L), o.parseBackupOptionalUrl("logo")) }?.also { require(it.map(WatchlistItem::key).distinct().size == it.size) { "Duplicate watchlist keys." } }
        val favorites = parseBackupArray(root, "favorites")?.map { o -> FavoriteItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), o.parseBackupNum("addedAt", 0L), o.parseBackupOptionalUrl("logo")) }?.also { require(it.map(FavoriteItem::key).distinct().size == it.size) { "Duplicate favorite keys." } }
        val statuses = parseBackupArray(root, "plavioStatuses")?.map { o ->
            val status = o.parseBackupStr("status", maxLength = 40)!!
            // Statuses outside PlavioStatuses.ALL reject the import.
            require(status in PlavioStatuses.ALL) { "Invalid Plavio status '$status'." }
            TitleStatusItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), status, o.parseBackupNum("updatedAt", 0L), o.parseBackupOptionalUrl("logo"))
        }?.also { require(it.map(TitleStatusItem::key).distinct().size == it.size) { "Duplicate Plavio status keys." } }
        // remoteProgressPct is read with optInt, which gives 0 for a value it cannot convert
        // instead of failing.
        val playback = parseBackupArray(root, "playback")?.map { o ->
            PlaybackState(
                key = o.parseBackupStr("key", maxLength = 1_024)!!, title = o.parseBackupStr("title", false, 512) ?: "",
                poster = o.parseBackupOptionalUrl("poster"), videoId = o.parseBackupStr("videoId", false, 1_024) ?: "",
                // A stream URL that is not HTTP(S) is dropped rather than rejected.
                streamUrl = safeBackupUrl((o.parseBackupStr("streamUrl", false, 8_192) ?: "").let { raw -> if (raw.isBlank() || isHttpUrl(raw)) raw else "" }), positionMs = o.parseBackupNum("positionMs", 0L), durationMs = o.parseBackupNum("durationMs", 0L),
                imdbId = o.parseBackupStr("imdbId", false, 256),
                season = o.parseBackupNum("season", 0L).toInt(),
                episode = o.parseBackupNum("episode", 0L).toInt(),
                seriesName = o.parseBackupStr("seriesName", false, 512),
                episodeTitle = o.parseBackupStr("episodeTitle", false, 512),
                metaId = o.parseBackupStr("metaId", false, 1_024),
                streamAddonId = o.parseBackupStr("streamAddonId", false, 300),
                streamName = o.parseBackupStr("streamName", false, 512),
                streamTitle = o.parseBackupStr("streamTitle", false, 1_024),
                streamQuality = o.parseBackupStr("streamQuality", false, 64),
                logo = o.parseBackupOptionalUrl("logo"), updatedAt = o.parseBackupNum("updatedAt", 0L),
                episodeIdsJson = o.parseBackupStr("episodeIdsJson", false, 64 * 1024),
                remoteProgressPct = if (o.has("remoteProgressPct") && !o.isNull("remoteProgressPct")) o.optInt("remoteProgressPct") else null,
                importSource = o.parseBackupStr("importSource", false, 32),
            )
        }?.also {
            require(it.map(PlaybackState::key).distinct().size == it.size) { "Duplicate playback keys." }
            // A negative position or duration rejects the import.
            require(it.none { state -> state.positionMs < 0 || state.durationMs < 0 }) { "Invalid playback position." }
        }
        val customLists = parseBackupArray(root, "customLists")?.map { o ->
            CustomList(
                id = o.parseBackupStr("id", maxLength = 300)!!, name = o.parseBackupStr("name", maxLength = 256)!!,
                createdAt = o.parseBackupNum("createdAt", 0L),
            )
        }?.also { require(it.map(CustomList::id).distinct().size == it.size) { "Duplicate custom list ids." } }
        val customListItems = parseBackupArray(root, "customListItems")?.map { o ->
            CustomListItem(
                listId = o.parseBackupStr("listId", maxLength = 300)!!, itemKey = o.parseBackupStr("itemKey", maxLength = 1_024)!!,
                addonId = o.parseBackupStr("addonId", false, 300) ?: "", type = o.parseBackupStr("type", false, 80) ?: "",
                metaId = o.parseBackupStr("metaId", false, 1_024) ?: "", name = o.parseBackupStr("name", false, 512) ?: "",
                poster = o.parseBackupOptionalUrl("poster"), addedAt = o.parseBackupNum("addedAt", 0L),
                logo = o.parseBackupOptionalUrl("logo"),
            )
        }?.also { require(it.map { item -> item.listId to item.itemKey }.distinct().size == it.size) { "Duplicate custom-list items." } }
        // Version 2 must carry both custom-list sections; version 1 may omit them.
        if (version >= 2) require(customLists != null && customListItems != null) { "Version 2 backup is missing custom-list data." }
        // Every list item must point at a list in the same backup.
        if (customListItems != null && customLists != null) require(customListItems.all { item -> customLists.any { it.id == item.listId } }) { "A custom-list item references a missing list." }
        listOf("addons", "watchlist", "playback", "customLists", "customListItems").forEach { if (root.has(it)) parseBackupSection(root, it) }
        // api_keys are not passed through the secret filter; blank values are dropped.
        val rawKeys = if (root.has("api_keys")) (root.get("api_keys") as? JSONObject ?: throw IllegalArgumentException("Backup api_keys must be an object.")) else null
        val keys = rawKeys?.let { keysObject ->
            buildMap {
                keysObject.keys().forEach { provider ->
                    val value = keysObject.optString(provider, "")
                    if (value.isNotBlank()) put(provider, value)
                }
            }
        }
        // The photo stays Base64 text here and is decoded only after the import.
        val profilePhoto = if (root.has("profilePhoto")) (root.get("profilePhoto") as? String ?: throw IllegalArgumentException("Invalid 'profilePhoto'.")).also { require(it.length <= 4_000_000) { "Profile photo in backup is too large." } } else null
        val addonUrls = if (root.has("addonUrls")) {
            val urlsObj = root.get("addonUrls") as? JSONObject ?: throw IllegalArgumentException("Backup addonUrls must be an object.")
            require(urlsObj.length() <= 1_000) { "Too many addon URLs in backup." }
            buildMap<String, PortableAddonUrlConfig> {
                urlsObj.keys().forEach { addonId ->
                    require(addonId.isNotBlank() && addonId.length <= 300) { "Invalid addon id in addonUrls." }
                    val obj = urlsObj.get(addonId) as? JSONObject ?: throw IllegalArgumentException("Invalid addonUrls entry.")
                    val baseUrl = obj.optString("baseUrl")
                    // Each entry needs a non-blank HTTP(S) base URL of at most 8 192 chars;
                    // enabled defaults to true.
                    require(baseUrl.isNotBlank() && baseUrl.length <= 8_192 && isHttpUrl(baseUrl)) { "Invalid addon URL in addonUrls." }
                    put(addonId, PortableAddonUrlConfig(baseUrl, obj.optBoolean("enabled", true)))
                }
            }
        } else null
        return ParsedBackup(version, settings, addons, watchlist, playback, customLists, customListItems, keys, profilePhoto, favorites, statuses, addonUrls)
    }

    // Row readers for parseBackup, over the companion's parseBackup* checks.
    private fun JSONObject.parseBackupStr(name: String, requiredNonBlank: Boolean = true, maxLength: Int = 4096): String? =
        parseBackupString(this, name, requiredNonBlank, maxLength)

    private fun JSONObject.parseBackupBool(name: String, default: Boolean): Boolean = parseBackupBoolean(this, name, default)

    private fun JSONObject.parseBackupNum(name: String, default: Long? = null): Long = parseBackupLong(this, name, default)

    private fun JSONObject.parseBackupOptionalUrl(name: String): String? = parseBackupOptionalUrl(this@StreamRepository, this, name)

    internal fun isSecretPreference(key: String): Boolean {
        // Examples: "tmdb_api_key" matches the api_key substring and "oauth_state" matches auth,
        // so both are treated as secret.
        val normalized = key.lowercase(Locale.ROOT)
        return normalized in setOf(
            "simkl_token",
            "torbox_api_key",
            "realdebrid_api_key",
            "trakt_access_token",
            "trakt_refresh_token",
        ) ||
            listOf("token", "api_key", "apikey", "password", "secret", "auth").any { normalized.contains(it) } ||
            normalized.startsWith("plavio_privacy")
    }

    // The scheme is compared case-insensitively and a host is required. Anything that fails to
    // parse gives false.
    internal fun isHttpUrl(value: String): Boolean = runCatching {
        val parsed = URI(value)
        (parsed.scheme.equals("https", true) || parsed.scheme.equals("http", true)) &&
            !parsed.host.isNullOrBlank()
    }.getOrDefault(false)

    // Recognises the exact form lockedAddonUrlPlaceholder builds: an HTTP(S) origin plus the
    // marker path, with no user info, query or fragment.
    internal fun isLockedAddonUrlPlaceholder(value: String): Boolean = runCatching {
        val parsed = URI(value)
        parsed.path == "/__plavio_encrypted_config_required__" &&
            parsed.userInfo == null && parsed.rawQuery == null && parsed.rawFragment == null &&
            isHttpUrl(value)
    }.getOrDefault(false)

    internal fun isConfiguredAddonUrl(value: String): Boolean =
        value.isNotBlank() && !isLockedAddonUrlPlaceholder(value)

    // True when a URL carries more than an origin: user info, a query, a fragment or a path other
    // than "/". Non-HTTP(S) values and anything that fails to parse also give true.
    internal fun addonNeedsEncryptedUrl(value: String): Boolean = runCatching {
        if (isLockedAddonUrlPlaceholder(value)) return@runCatching true
        val parsed = URI(value)
        !isHttpUrl(value) || parsed.userInfo != null || parsed.rawQuery != null ||
            parsed.rawFragment != null || !parsed.path.isNullOrEmpty() && parsed.path != "/"
    }.getOrDefault(true)

    internal fun addonOrigin(value: String): String? = runCatching {
        val parsed = URI(value)
        if (!isHttpUrl(value)) null else URI(parsed.scheme, null, parsed.host, parsed.port, null, null, null).toASCIIString()
    }.getOrNull()

    // A bare origin is kept, cut to 8 192 chars. Anything else is reduced to its origin, and a
    // value without one becomes a fixed placeholder URL.
    internal fun safeAddonBackupUrl(value: String): String {
        if (!addonNeedsEncryptedUrl(value)) return value.take(8192)
        return addonOrigin(value) ?: "https://invalid.invalid"
    }

    // Same shape test as addonNeedsEncryptedUrl. A URL with a path, query, fragment or user info
    // is cut to its origin, and a non-HTTP(S) or unparsable value gives an empty string.
    internal fun safeAddonAuxUrl(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            val parsed = URI(value)
            if (!isHttpUrl(value) || parsed.userInfo != null || parsed.rawQuery != null ||
                parsed.rawFragment != null || !parsed.path.isNullOrEmpty() && parsed.path != "/"
            ) addonOrigin(value).orEmpty() else value.take(8192)
        }.getOrDefault("")
    }

    // Throws for a value with no HTTP(S) origin, which rejects the import inside parseBackup.
    internal fun lockedAddonUrlPlaceholder(value: String): String =
        (addonOrigin(value) ?: throw IllegalArgumentException("Invalid addon URL placeholder."))
            .plus("/__plavio_encrypted_config_required__")

    // The playlist setting is handled line by line so each URL is cleaned; other lines and other
    // settings are only cut to 32 768 chars.
    internal fun safeBackupSetting(key: String, value: String): String = when {
        key.equals("m3u_playlists", ignoreCase = true) -> value.lineSequence().joinToString("\n") { line ->
            if (isHttpUrl(line)) safeBackupUrl(line) else line.take(32_768)
        }
        else -> value.take(32_768)
    }

    // Drops user info, fragment and any query parameters whose names look like credentials.
    internal fun safeBackupUrl(value: String): String {
        // Non-HTTP(S) values are returned cut, not rejected. Example: the query
        // "a=1&api_key=x&sig=y" keeps only "a=1", and user info and fragment are always dropped.
        if (!isHttpUrl(value)) return value.take(8192)
        return try {
            val parsed = URI(value)
            val sensitive = listOf("token", "key", "secret", "password", "auth", "credential", "signature", "sig", "jwt", "access", "refresh", "session", "code")
            val query = parsed.rawQuery?.split('&')?.filterNot { part ->
                val name = part.substringBefore('=').lowercase(Locale.ROOT)
                sensitive.any { name.contains(it) }
            }?.joinToString("&")
            val base = URI(parsed.scheme, null, parsed.host, parsed.port, parsed.path, null, null).toASCIIString()
            if (query != null) "$base?$query" else base
        } catch (_: Exception) {
            value.take(8192)
        }
    }

    // Also used for followed movies; addonId is empty for titles that came from a tracker.
    data class FollowedSeries(val metaId: String, val addonId: String, val name: String)

    data class HomeCatalogChoice(
        val addonId: String,
        val addonName: String,
        val addonShowOnHome: Boolean,
        val catalogs: List<CatalogRef>,
    )

    data class M3uLoadResult(
        val rows: List<CatalogRow>,
        val errors: List<String>,
    )

    // Sections read from a backup file; every section may be absent.
    internal data class ParsedBackup(
        val version: Int,
        val settings: Map<String, Any?>?,
        val addons: List<InstalledAddon>?,
        val watchlist: List<WatchlistItem>?,
        val playback: List<PlaybackState>?,
        val lists: List<CustomList>?,
        val listItems: List<CustomListItem>?,
        val apiKeys: Map<String, String>?,
        val profilePhotoBase64: String? = null,
        val favorites: List<FavoriteItem>? = null,
        val plavioStatuses: List<TitleStatusItem>? = null,
        val addonUrls: Map<String, PortableAddonUrlConfig>? = null,
    )

    // ---- Members the screens and workers call ----

    /** The settled stream result for one title: every stream addon asked, deduped and ranked. */
    suspend fun fetchMovieStreams(type: String, videoId: String): StreamResult? =
        streamResultsFlow(type, videoId).lastOrNull()

    /**
     * The settled streams for one episode, with the stream the user picked before first: the
     * exact [requestedStreamUrl], else one whose title or name matches [titleHint].
     */
    suspend fun resolveExactStream(
        type: String,
        videoId: String,
        requestedStreamUrl: String?,
        titleHint: String?,
    ): StreamResult {
        /**
         * lastOrNull waits for the settled result, which replaces any cached snapshot sent first.
         */
        val settled = streamResultsFlow(type, videoId).lastOrNull() ?: StreamResult(emptyList(), emptyList())
        val hint = streamFingerprint(titleHint)
        /**
         * The requested URL must match exactly; the hint is compared after fingerprinting, so
         * "Some.Show 1080p" matches "some show 1080p".
         */
        val exact = settled.streams.firstOrNull { requestedStreamUrl != null && it.url == requestedStreamUrl }
            ?: settled.streams.firstOrNull { s ->
                hint.isNotBlank() && (streamFingerprint(s.title) == hint || streamFingerprint(s.name) == hint)
            }
            ?: return settled
        /**
         * Only that one instance moves to the front; the rest keep the prioritized order.
         */
        return settled.copy(streams = listOf(exact) + settled.streams.filter { it !== exact })
    }

    /** Forgets that [addonId] timed out, so the next request gives it the normal budget again. */
    fun forgetSourceFailure(addonId: String) {
        // ConcurrentHashMap tolerates updates while iterating. Example: {t1: {a, b}, t2: {a}} with
        // a forgotten becomes {t1: {b}}.
        timedOutLegs.entries.forEach { (titleKey, ids) ->
            if (addonId in ids) {
                val rest = ids - addonId
                if (rest.isEmpty()) timedOutLegs.remove(titleKey) else timedOutLegs[titleKey] = rest
            }
        }
    }

    /** The base URL of an installed addon, for loading a title from that addon again. */
    suspend fun urlForAddon(addonId: String): String? = getAddonBaseUrl(addonId)

    suspend fun isAddonEnabled(addonId: String): Boolean = withContext(Dispatchers.IO) {
        db.addonDao().getAll().any { it.id == addonId && it.enabled }
    }

    /** People whose name matches [query], for the search screen's cast row. */
    suspend fun searchCast(query: String): List<CastMember> = searchPeople(query)

    /** Popular titles from the cached home rows, for the search screen before anything is typed. */
    suspend fun popular(): List<CachedMeta> = loadPopularTitles()

    /** True when the title is in the watchlist, the favorites or has a status. */
    suspend fun isInLibrary(metaId: String): Boolean = withContext(Dispatchers.IO) {
        // Custom lists are not checked, and a database error reports false.
        runCatching {
            db.watchlistDao().getAll().any { it.metaId == metaId } ||
                db.favoriteDao().getAll().any { it.metaId == metaId } ||
                db.titleStatusDao().getAll().any { it.metaId == metaId }
        }.getOrDefault(false)
    }

    /** The file side of backups (a document the user picks), for the backup screen. */
    val backupManager: BackupManager get() = BackupManager

    /** A backup of everything, encrypted with [password], for a file export. */
    suspend fun exportBackupJsonEncrypted(password: CharArray): String =
        BackupCrypto.encrypt(exportBackupJson().getOrThrow(), password)

    /** The status chips' write: the same as [setPlavioStatus]. */
    suspend fun setStatus(addonId: String, type: String, metaId: String, name: String, poster: String?, status: String?) =
        setPlavioStatus(addonId, type, metaId, name, poster, status)

    companion object {
        private const val FILLING_REASK_DELAY_MS = 3000L
        private const val FIRST_PARTY_STREAM_TIMEOUT_MS = 45000L
        private const val FOLLOWED_CACHE_MS = 300000L
        private const val LOCKED_ADDON_URL_PLACEHOLDER_PATH = "/__exampleapp_encrypted_config_required__"
        private const val M3U_CACHE_TTL_MS = 900000L
        private const val MANIFEST_TTL_MS = 21600000L
        private const val MAX_ADDON_URL_LENGTH = 8192
        private const val MAX_BACKUP_BYTES = 10485760
        private const val MAX_BACKUP_ROWS = 50000
        private const val MAX_BACKUP_SETTINGS = 2000
        private const val MAX_BACKUP_STRING = 32768
        private const val MAX_CACHED_ROW_BYTES = 900000
        private const val MAX_PORTABLE_ADDON_URLS = 1000
        private const val META_CACHE_KEEP_ROWS = 4500
        private const val META_CACHE_MAX_ROWS = 5000
        private const val META_CACHE_TTL_MOVIE_MS = 604800000L
        private const val META_CACHE_TTL_SERIES_MS = 86400000L
        private const val META_FETCH_TIMEOUT_MS = 15000L
        private const val PRIMARY_SEARCH_TIMEOUT_MS = 8000L
        private const val REMOTE_SEARCH_PROVIDER_TIMEOUT_MS = 5000L
        private const val SEARCH_QUERY_CACHE_MAX_ENTRIES = 50
        private const val SEARCH_QUERY_CACHE_TTL_MS = 600000L
        private const val STREAM_FETCH_TIMEOUT_MS = 20000L
        private const val STREAM_RESULT_CACHE_TTL_MS = 10800000L
        private const val SUBTITLE_CACHE_TTL_MS = 21600000L
        private const val TRAILERS_CACHE_TTL_MS = 900000L
        private const val TV_ROWS_TTL_MS = 900000L
        // Maximum number of metadata lookups the artwork backfill runs at once.
        private const val artworkBackfillConcurrency = 4
        private const val FOLLOWED_CACHE_TTL_MS = 300_000L
        private const val M3U_MEMORY_TTL = 15 * 60 * 1000L            // 15 minutes in RAM
        private const val M3U_PERSIST_TTL = 15 * 60 * 1000L           // 15 minutes on disk
        private const val M3U_ADDON = "m3u"
        private const val HD_MANIFEST_URL = "https://hd.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_WORKER_MANIFEST_URL = "https://hd-worker.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_VERCEL_MANIFEST_URL = "https://hd-legacy.mediaaddon.example/manifest.json"
        private const val LEGACY_HD_WORKER_BASE_URL = "https://hd-worker.mediaaddon.example"
        private const val LEGACY_HD_VERCEL_BASE_URL = "https://hd-legacy.mediaaddon.example"
        private const val LEGACY_META_VERCEL_BASE_URL = "https://meta-legacy.mediaaddon.example"
        private const val LEGACY_META_VERCEL_MANIFEST_URL = "https://meta-legacy.mediaaddon.example/manifest.json"
        // An absent section gives null. A present one must be an array of JSON objects with at
        // most max (50 000) rows.
        private fun parseBackupSection(root: JSONObject, name: String, max: Int = 50_000): List<JSONObject>? {
            if (!root.has(name)) return null
            val array = root.get(name) as? JSONArray
                ?: throw IllegalArgumentException("Backup section '$name' must be an array.")
            if (array.length() > max) throw IllegalArgumentException("Too many rows in '$name'.")
            return List(array.length()) { index ->
                array.get(index) as? JSONObject
                    ?: throw IllegalArgumentException("Invalid row in '$name'.")
            }
        }

        private fun parseBackupString(
            root: JSONObject,
            name: String,
            requiredNonBlank: Boolean = true,
            max: Int = 4096,
        ): String? {
            // Missing and JSON null are treated alike: an error when the value is required,
            // otherwise null.
            if (!root.has(name) || root.isNull(name)) {
                if (requiredNonBlank) throw IllegalArgumentException("Missing '$name'.")
                return null
            }
            val value = root.get(name) as? String
                ?: throw IllegalArgumentException("Invalid '$name'.")
            // A value longer than max fails in either mode; a required value must also be
            // non-blank.
            if (value.length > max || (requiredNonBlank && value.isBlank())) {
                throw IllegalArgumentException("Invalid '$name'.")
            }
            return value
        }

        // Blank values are allowed and come back as null. A non-blank value must be HTTP(S) and is
        // cleaned by safeBackupUrl.
        private fun parseBackupOptionalUrl(repository: StreamRepository, root: JSONObject, name: String): String? {
            val value = parseBackupString(root, name, requiredNonBlank = false, max = 8192) ?: return null
            if (value.isNotBlank() && !repository.isHttpUrl(value)) {
                throw IllegalArgumentException("Invalid URL in '$name'.")
            }
            return value.takeIf { it.isNotBlank() }?.let(repository::safeBackupUrl)
        }

        private fun parseBackupLong(root: JSONObject, name: String, default: Long? = null): Long {
            // Example: 12.0 reads as 12 and 12.5 fails; the string "12" also fails, because only
            // JSON numbers are accepted.
            if (!root.has(name)) return default ?: throw IllegalArgumentException("Missing '$name'.")
            val number = root.get(name) as? Number
                ?: throw IllegalArgumentException("Invalid '$name'.")
            val value = number.toLong()
            if (number.toDouble() != value.toDouble()) throw IllegalArgumentException("Invalid '$name'.")
            return value
        }

        private fun parseBackupBoolean(root: JSONObject, name: String, default: Boolean): Boolean {
            if (!root.has(name)) return default
            // Only a JSON boolean passes; the string "true" is rejected.
            return root.get(name) as? Boolean ?: throw IllegalArgumentException("Invalid '$name'.")
        }

        private fun parseBackupArray(root: JSONObject, name: String): List<JSONObject>? =
            parseBackupSection(root, name)?.map { it }
    }
}
