package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Repo and sync coordination (library sync, device ID, streams, meta, TV zap). */
class StreamRepository(
    internal val db: AppDatabase,
    val settings: SettingsStore
) {
    @Volatile var pendingTvChannels: List<TvChannelRef>? = null
        private set
    @Volatile var pendingTvIndex: Int = 0

    /** Register channels for TV zap; the start index is clamped to the list. */
    fun setTvZapList(channels: List<TvChannelRef>, index: Int) {
        pendingTvChannels = channels
        // An empty list gives the empty range 0..-1, where coerceIn would throw, so the index is
        // pinned to 0 instead.
        pendingTvIndex = if (channels.isEmpty()) 0 else index.coerceIn(channels.indices)
    }

    internal val writeMutex = Mutex()

    /** M3U channels parsed in this process (avoids re-parsing huge playlists every opening). */
    private val m3uMemoryCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, List<M3uChannel>>>()

    suspend fun syncLibraryWithServices(): String {
        val summary = LibrarySyncManager(db, settings).sync()
        return summary.text
    }

    /** Import M3U playlist. Parsing runs in background. */
    suspend fun addM3uPlaylist(url: String): Result<Int> = withContext(Dispatchers.IO) {
        getM3uChannels(url).map { channels ->
            val key = M3uParser.comparisonKey(url)
            // Duplicates are detected by comparison key, so re-adding an equivalent URL still
            // returns the count without storing it twice.
            if (settings.m3uPlaylists.none { M3uParser.comparisonKey(it) == key }) {
                settings.m3uPlaylists = settings.m3uPlaylists + url
            }
            channels.size
        }
    }

    /** Remove one playlist and its cached rows/favorites/recents. */
    suspend fun removeM3uPlaylist(url: String) {
        withContext(Dispatchers.IO) {
            writeMutex.withLock {
                val norm = M3uParser.comparisonKey(url)
                // The channel list is built before the memory entry and disk rows are deleted
                // below, because favorites and recents are matched against it.
                val channels = m3uMemoryCache[norm]?.second ?: m3uDiskRows(url).flatMap { row ->
                    CatalogCodec.decodeMetas(row.itemsJson).map { m -> M3uChannel(m.name, m.id, m.poster, null) }
                }
                val refs = channels.map { "m3u|${it.url}" }.toSet()
                // Matching by comparison key removes every saved spelling of the same playlist,
                // not just the exact URL passed in.
                settings.m3uPlaylists = settings.m3uPlaylists.filterNot { M3uParser.comparisonKey(it) == norm }
                if (refs.isNotEmpty()) {
                    settings.liveFavorites = settings.liveFavorites - refs
                    settings.liveRecent = settings.liveRecent.filterNot { it in refs }
                }
                m3uMemoryCache.remove(norm)
                // Rows are deleted under both the raw URL and the comparison key, so either form
                // of cached row is cleared.
                db.catalogCacheDao().deleteM3uPlaylist(url)
                db.catalogCacheDao().deleteM3uPlaylist(norm)
            }
        }
    }

    /** Load all saved M3U playlists in parallel, collecting their rows and per-playlist errors. */
    suspend fun loadM3uRows(): M3uLoadResult = withContext(Dispatchers.IO) {
        val urls = settings.m3uPlaylists
        if (urls.isEmpty()) return@withContext M3uLoadResult(emptyList(), emptyList())
        // awaitAll returns results in the order of the saved playlists, so rows keep that order.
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
        // On fetch failure, cached disk rows with at least one item are shown, and the error is
        // still returned alongside them.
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
                        addonBaseUrl = row.baseUrl,
                        catalogName = row.catalogName,
                        catalogType = row.type,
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
}
