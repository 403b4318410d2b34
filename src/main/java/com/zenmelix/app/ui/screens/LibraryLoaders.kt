package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.db.WatchlistItem
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Process-lifetime meta the library has looked up, keyed "type|id" (filled by [primeMetaCacheEntry]). */
internal val libraryMetaCache = ConcurrentHashMap<String, MetaDetail>()

/** Service ids the meta lookups can resolve: IMDb ids such as "tt0944947". */
internal fun isResolvableServiceKey(key: String): Boolean = Regex("tt\\d+").matches(key)

/** The library's meta for a title: the cached one, else one lookup (30 s cap) that fills the cache. */
internal suspend fun metaFor(repository: StreamRepository, type: String, id: String): MetaDetail? {
    libraryMetaCache["$type|$id"]?.let { return it }
    primeMetaCacheEntry(repository, type, id)
    return libraryMetaCache["$type|$id"]
}

/** Like [metaFor], but a cached meta without a poster is looked up again, since re-resolving exists to find one. */
internal suspend fun resolveLibraryMeta(repository: StreamRepository, type: String, id: String): MetaDetail? {
    libraryMetaCache["$type|$id"]?.takeIf { !it.poster.isNullOrBlank() }?.let { return it }
    primeMetaCacheEntry(repository, type, id)
    return libraryMetaCache["$type|$id"]
}

/**
 * Turns (type, entry) pairs from a service into previews. The service's own title and poster are
 * published at once; each entry then resolves (six at a time) and every arrival publishes a fresh
 * snapshot in input order. Entries without a title stay out until they resolve.
 */
internal suspend fun loadPreviews(
    repository: StreamRepository,
    services: List<Pair<String, SvcEntry>>,
    apply: (List<MetaPreview>) -> Unit,
) = coroutineScope {
    val resolved: MutableList<MetaPreview?> = services.map { (type, e) ->
        e.title.takeIf { it.isNotBlank() }?.let { MetaPreview(e.key, type, it, e.poster) }
    }.toMutableList()
    val lock = Any()
    val publish: (List<MetaPreview?>) -> Unit = { apply(it.filterNotNull()) }
    synchronized(lock) { publish(resolved.toList()) }
    val sem = Semaphore(6)
    services.mapIndexed { index, (type, entry) ->
        async { sem.withPermit { loadPreview(entry, type, lock, repository, resolved, index, publish) } }
    }.awaitAll()
}

/** Loads labelled groups of service entries concurrently; [apply] gets the loaded groups in [grouped] order. */
internal suspend fun loadSections(
    repository: StreamRepository,
    grouped: List<Pair<String, List<Pair<String, SvcEntry>>>>,
    apply: (List<Pair<String, List<MetaPreview>>>) -> Unit,
) = coroutineScope {
    val acc: MutableMap<String, List<MetaPreview>> = ConcurrentHashMap()
    val lock = Any()
    grouped.map { (label, entries) ->
        async { loadSectionsPreviews(entries, acc, label, { synchronized(lock) { apply(it) } }, grouped, repository) }
    }.awaitAll()
}

/**
 * The service tabs' sections: Simkl statuses and custom lists, Trakt lists and watched history.
 * Each part runs on its own; an unlinked service or a failed read leaves that part's state as it was.
 */
internal suspend fun loadSections(
    repository: StreamRepository,
    simklSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    simklCustomListSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    traktListSections: MutableState<List<Pair<String, List<MetaPreview>>>>,
    traktHistory: MutableState<List<MetaPreview>>,
) = coroutineScope {
    val writes = repository.trackingWrites()
    launch { SimklSectionsLoader(writes, simklSections, repository).load() }
    launch { syncSimklCustomListSections(writes, simklCustomListSections, repository) }
    launch {
        val lists = runCatching { writes.traktLists() }.getOrNull() ?: return@launch
        val groups = loadTraktListGroups(lists, writes)
        if (groups.isNotEmpty()) loadSections(repository, groups) { traktListSections.value = it }
    }
    launch {
        val history = runCatching { writes.traktWatchedHistory() }.getOrNull() ?: return@launch
        loadPreviews(repository, history.take(20).map { it.type to SvcEntry(it.key, it.title) }) { traktHistory.value = it }
    }
}

/** At most this many followed series are scanned for coming-up episodes. */
internal const val COMING_UP_MAX_CANDIDATES = 40

/**
 * Followed series as coming-up candidates, in followed order, at most [max]; the poster comes from
 * the local watchlist entry of the same id when there is one.
 */
internal fun upcomingCandidates(
    followed: List<StreamRepository.FollowedSeries>,
    watchlist: List<WatchlistItem>,
    max: Int = COMING_UP_MAX_CANDIDATES,
): List<UpcomingCandidate> {
    val posters = watchlist.filter { !it.poster.isNullOrBlank() }.associate { it.metaId to it.poster }
    return followed.distinctBy { it.metaId }.take(max).map { UpcomingCandidate(it.addonId, it.metaId, it.name, posters[it.metaId]) }
}

/** Next episodes of followed series after [today], earliest first; ends with every found entry published. */
internal suspend fun loadComingUp(
    repository: StreamRepository,
    comingUp: MutableState<List<ComingUpEntry>>,
    today: LocalDate = LocalDate.now(),
) = coroutineScope {
    val followed = runCatching { repository.followedSeries() }.getOrDefault(emptyList())
    val watchlist = runCatching { repository.watchlist.first() }.getOrDefault(emptyList())
    val found = mutableListOf<ComingUpEntry>()
    val lock = Any()
    UpcomingCandidateScan(upcomingCandidates(followed, watchlist), today, lock, repository, found, comingUp).scan(this)
    // The scan publishes only when it finds something, so a scan that finds nothing clears old entries here.
    synchronized(lock) { comingUp.value = found.sortedBy { it.airDate } }
}

/** The title id of a watched mark: "m|id" gives id, "e|seriesId|s|e" gives seriesId. */
internal fun watchedTitleId(key: String): String? = when {
    key.startsWith("m|") -> key.removePrefix("m|")
    key.startsWith("e|") -> key.split('|').getOrNull(1)
    else -> null
}?.takeIf { it.isNotBlank() }

/**
 * The local ("Plavio") tabs: each custom list with its titles (posters that are missing are
 * looked up afterwards) and the 20 titles most recently marked watched.
 */
internal suspend fun loadPlavioTabs(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    plavioListTabs: MutableState<List<Triple<String, String, List<MetaPreview>>>>,
    plavioWatched: MutableState<List<MetaPreview>>,
) = coroutineScope {
    launch {
        val lists = runCatching { listsRepository.lists.first() }.getOrDefault(emptyList())
        val tabs = lists.map { list ->
            val items = runCatching { listsRepository.observeItems(list.id).first() }.getOrDefault(emptyList())
            Triple(list.id, list.name, items.map { MetaPreview(it.metaId, it.type, it.name, it.poster, logo = it.logo) })
        }.filter { it.third.isNotEmpty() }
        plavioListTabs.value = tabs
        val tabsLock = Any()
        for ((id, name, previews) in tabs) {
            val working = previews.toMutableList()
            val lock = Any()
            previews.forEachIndexed { index, preview ->
                if (!preview.poster.isNullOrBlank()) return@forEachIndexed
                launch {
                    reResolveLibraryPreview(repository, preview, lock, working, index) { updated ->
                        synchronized(tabsLock) {
                            plavioListTabs.value = plavioListTabs.value.map { if (it.first == id) Triple(id, name, updated) else it }
                        }
                    }
                }
            }
        }
    }
    launch {
        val ids = runCatching { repository.db.watchedDao().getAll() }.getOrDefault(emptyList())
            .sortedByDescending { it.watchedAt }
            .mapNotNull { watchedTitleId(it.key) }
            .distinct()
            .take(20)
        // Nothing watched any more empties the tab (it kept the titles last shown).
        plavioWatched.value = if (ids.isNotEmpty()) fetchLibraryPreviews(ids, repository) else emptyList()
    }
}

/** Reads the selected service tab. */
internal fun getServiceTabIndex(tabIndex: MutableState<Int>): Int = tabIndex.value

internal fun setServiceTabIndex(tabIndex: MutableState<Int>, index: Int) {
    tabIndex.value = index
}

private val EPISODE_SUFFIX = Regex("\\s*[-–·|:]?\\s*S\\d{1,3}\\s*[·.]?\\s*E\\d{1,4}\\b.*$", RegexOption.IGNORE_CASE)

/** A download's show or movie name: its title without an "S01E02…" episode suffix. */
internal fun downloadGroupName(title: String): String = title.replace(EPISODE_SUFFIX, "").trim().ifBlank { title.trim() }

/**
 * Finished downloads grouped by [downloadGroupName] (ignoring case, so names are unique as the
 * row's keys need), newest group first, each group's items newest first.
 */
internal fun downloadGroups(items: List<DownloadItem>): List<DownloadGroup> =
    items.filter { it.status == "COMPLETED" }
        .sortedByDescending { it.createdAt }
        .groupBy { downloadGroupName(it.title).lowercase() }
        .values
        .map { group -> DownloadGroup(downloadGroupName(group.first().title), group) }
        .sortedByDescending { it.newestAt }
