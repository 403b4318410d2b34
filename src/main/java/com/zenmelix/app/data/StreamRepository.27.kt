package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CatalogCache
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(private val context: Context) {

    private val settings = SettingsStore(context)
    private val db: AppDatabase = AppDatabase.get(context)

    companion object {
        private const val M3U_MEMORY_TTL = 15 * 60 * 1000L            // 15 minutes in RAM
        private const val M3U_PERSIST_TTL = 15 * 60 * 1000L           // 15 minutes on disk
        private const val M3U_ADDON = "m3u"
    }

    private val m3uMemoryCache = ConcurrentHashMap<String, Pair<Long, List<M3uChannel>>>()

    /** Returns the channels of an M3U/M3U8 playlist, via memory → disk → network. Never throws. */
    private suspend fun getM3uChannels(url: String): Result<List<M3uChannel>> {
        // URL variants with the same comparison key share one cache entry and one set of disk
        // rows.
        val key = M3uParser.comparisonKey(url)
        val now = System.currentTimeMillis()

        m3uMemoryCache[key]?.let { (at, channels) ->
            if (now - at < M3U_MEMORY_TTL) return Result.success(channels)
        }

        val rows = m3uDiskRows(url)
        // Disk rows are used only if every group row is still fresh. One stale row sends the whole
        // playlist back to the network, so groups from different fetches are never mixed.
        if (rows.isNotEmpty() && rows.all { now - it.fetchedAt < M3U_PERSIST_TTL }) {
            val channels = rows.flatMap { row ->
                val group = row.catalogName.takeUnless { it == "All channels" }
                CatalogCodec.decodeMetas(row.itemsJson).map {
                    M3uChannel(name = it.name, url = it.id, logo = it.poster, group = group)
                }
            }
            // The memory stamp is the read time, not fetchedAt, so disk data can be served for
            // almost 30 minutes after the download.
            m3uMemoryCache[key] = now to channels
            return Result.success(channels)
        }

        // Only a successful fetch fills the caches, so a failure is retried on the next call.
        return M3uParser.fetch(url).onSuccess { channels ->
            m3uMemoryCache[key] = now to channels
            writeM3uDiskRows(url, playlistHost(url), channels, now)
        }
    }

    /** Persisted snapshot rows for one playlist (all of its group rows). Never throws. */
    private suspend fun m3uDiskRows(url: String): List<CatalogCache> {
        val key = M3uParser.comparisonKey(url)
        return runCatching {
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
            // Old rows are removed first so that groups dropped from the playlist don't linger
            // among the new ones.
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
        // An empty playlist writes no rows, so the disk check above never matches it and each
        // memory miss fetches it again.
        if (channels.isEmpty()) return emptyList()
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
        // add returns false when the key is already present, so a second call removes it.
        if (!f.add(key)) f.remove(key)
        settings.setLiveFavorites(f)
    }
    fun pushLiveRecent(key: String) {
        // Moves the key to the front without duplicates and keeps 20 entries. Pushing b onto [a,
        // b, c] gives [b, a, c].
        settings.setLiveRecent((listOf(key) + settings.getLiveRecent().filter { it != key }).take(20))
    }

    // ---------------- subtitles (manual search) ----------------

    suspend fun searchSubtitles(type: String, imdbId: String): List<Subtitle> = withContext(Dispatchers.IO) {
        searchSubtitlesBlock(type, imdbId)
    }

}
