package com.zenmelix.app.data

import com.google.gson.JsonParser
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CatalogCache
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamRepository(private val db: AppDatabase) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    @Volatile private var catalogCache: List<CachedMeta> = emptyList()
    @Volatile var tvRowsMemoryCache: Pair<Long, List<CatalogRow>>? = null  // (timestamp ms, live rows)

    companion object

    // ─── Catalog / TV rows ────────────────────────────────────────────────────────

    /**
     * Fetch live TV rows. Rows held in memory are reused for 15 minutes; freshly
     * fetched rows are written to the database cache before being returned.
     */
    suspend fun loadTvRows(): List<CatalogRow> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Cached rows are served while younger than 900_000 ms (15 × 60 × 1000); a timestamp 14
        // minutes old is reused, one 15 minutes old triggers a fetch.
        tvRowsMemoryCache?.let { (cachedAt, cachedRows) ->
            if (now - cachedAt < 900_000L) return@withContext cachedRows
        }
        val addons = enabledAddons().filter { it.hasCatalog }
        val rows = coroutineScope {
            addons.map { addon ->
                async {
                    addon.manifestJson.catalogs()
                        .filter { isLiveCatalog(it.type, it.id, it.name) }
                        .mapNotNull { catalog ->
                            try {
                                val url = "${addon.transportUrl}/catalog/${catalog.type}/${catalog.id}"
                                val body = http.newCall(Request.Builder().url(url).build()).execute()
                                    .use { it.body?.string() } ?: return@mapNotNull null
                                val metas = parseMetaList(JsonParser.parseString(body).asJsonObject)
                                if (metas.isEmpty()) return@mapNotNull null
                                CatalogRow(addon.id, addon.name, addon.transportUrl, catalog.name, catalog.type, catalog.id, metas)
                            } catch (_: Exception) { null }
                        }
                }
            }.awaitAll().flatten()
        }
        // When nothing came back, neither cache is touched, so a full network failure keeps the
        // old rows and the next call fetches again.
        if (rows.isEmpty()) return@withContext rows
        val fetchedAt = System.currentTimeMillis()
        // A failed database write still keeps the rows in memory.
        runCatching {
            // The key addonId|type|catalogId matches the distinctBy key in loadTvRowsCached, so a
            // refetch replaces that catalog's stored row instead of adding a second one.
            db.catalogCacheDao().upsertAll(rows.map { row ->
                CatalogCache(
                    "${row.addonId}|${row.type}|${row.catalogId}",
                    row.addonId, row.addonName, row.baseUrl, row.type, row.catalogId, row.catalogName,
                    cappedItemsJson(row.items), fetchedAt
                )
            })
        }
        // The window is measured from fetchedAt, taken after all requests finished, not from the
        // start of the call.
        tvRowsMemoryCache = fetchedAt to rows
        rows
    }

    /**
     * Reads the TV rows from the database cache only — live catalogs of enabled addons,
     * without empty rows and deduplicated, no network.
     */
    suspend fun loadTvRowsCached(): List<CatalogRow> = withContext(Dispatchers.IO) {
        // Any exception, including a database error, yields an empty list rather than propagating.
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

    private fun updateSearchCache(rows: List<CatalogRow>) {
        // A whole new list is assigned, so search() reads either the old or the new entries, never
        // a partial mix.
        catalogCache = rows.flatMap { row -> row.items.map { CachedMeta(row.addonId, row.addonName, row.baseUrl, it) } }
    }

    // ─── Search ───────────────────────────────────────────────────────────────────

    fun search(query: String, type: String? = null): List<CachedMeta> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // catalogCache is read once here, so a concurrent replacement cannot change the list
        // midway through filtering.
        val results = catalogCache
            .filter { (type == null || it.meta.type == type) && it.meta.name.lowercase().contains(q) }
            .distinctBy { it.meta.id + it.addonId }
            .take(100)
        return results
    }

    fun searchRemoteProgressive(query: String, type: String? = null): Flow<List<CachedMeta>> = channelFlow {
        val qLower  = query.trim().lowercase()
        val addons  = enabledAddons().filter { it.hasCatalog }
        // Shared by every per-catalog coroutine; the key is meta id plus addon id, so the same
        // item from two addons is kept twice.
        val seen    = java.util.Collections.synchronizedSet(HashSet<String>())
        val results = java.util.Collections.synchronizedList(ArrayList<CachedMeta>())
        // Starting at 0 means the first match is always sent at once, since now minus 0 exceeds
        // LIVE_EMIT_MS.
        val lastEmitMs = java.util.concurrent.atomic.AtomicLong(0L)
        var emitJob: Job? = null

        // Coalesces incoming results into one UI update per BULK_EMIT_MS window.
        // Restarting the timer on each result means we always wait for a quiet period
        // before emitting.
        fun scheduleEmit() {
            emitJob?.cancel()
            emitJob = launch {
                delay(Constants.BULK_EMIT_MS)
                val snapshot = synchronized(results) {
                    // Iterating a synchronizedList needs the list's own lock, otherwise a
                    // concurrent add can break the copy.
                    results.distinctBy { it.meta.id + it.addonId }.take(60)
                }
                lastEmitMs.set(System.currentTimeMillis())
                send(snapshot)
            }
        }

        coroutineScope {
            addons.map { addon ->
                async {
                    val searchableCatalogs = addon.manifestJson.catalogs().filter { cat ->
                        cat.extra.any { it.name == "search" } &&
                        (type == null || cat.type.equals(type, ignoreCase = true))
                    }
                    searchableCatalogs.map { catalog ->
                        async {
                            try {
                                // The untrimmed query is sent to the addon, while matching below
                                // uses the trimmed, lowercased one.
                                val enc  = java.net.URLEncoder.encode(query, "UTF-8")
                                val url  = "${addon.transportUrl}/catalog/${catalog.type}/${catalog.id}?search=$enc"
                                val json = http.newCall(Request.Builder().url(url).build()).execute()
                                    .use { it.body?.string() ?: return@async } ?: return@async

                                parseMetaList(JsonParser.parseString(json).asJsonObject)
                                    .forEach { meta ->
                                        if (!meta.name.lowercase().contains(qLower)) return@forEach
                                        val key = meta.id + addon.id
                                        if (seen.add(key)) {
                                            results.add(CachedMeta(addon.id, addon.name, addon.transportUrl, meta))
                                            val now = System.currentTimeMillis()
                                            if (now - lastEmitMs.get() >= Constants.LIVE_EMIT_MS) {
                                                // Enough time has passed since last emit — go now.
                                                emitJob?.cancel()
                                                lastEmitMs.set(now)
                                                val snap = synchronized(results) {
                                                    results.distinctBy { it.meta.id + it.addonId }.take(60)
                                                }
                                                send(snap)
                                            } else {
                                                // Too soon — let the timer flush it.
                                                scheduleEmit()
                                            }
                                        }
                                    }
                            } catch (_: Exception) {}
                        }
                    }.awaitAll()
                }
            }.awaitAll()
        }

        // All addons finished — flush any pending coalesced results.
        emitJob?.cancel()
        val finalSnap = synchronized(results) { results.distinctBy { it.meta.id + it.addonId }.take(60) }
        // Nothing is sent when no match was found.
        if (finalSnap.isNotEmpty()) send(finalSnap)
    }

    /**
     * last() throws NoSuchElementException when the flow sends nothing, which happens when no
     * addon returns a match.
     */
    suspend fun searchRemote(query: String, type: String? = null): List<CachedMeta> =
        searchRemoteProgressive(query, type).last()

    /**
     * Search backed only by the local catalog cache — no network calls.
     * Loads the cached catalog rows first when the search cache is still empty.
     */
    suspend fun searchLocalOnly(query: String, type: String? = null): List<CachedMeta> = withContext(Dispatchers.IO) {
        if (getCatalogCache().isEmpty()) {
            // A load failure is ignored; the search then runs over whatever cache exists.
            runCatching { loadCatalogRowsCached() }
        }
        val catalogHits = search(query, type)
        rankSearchResults(catalogHits, query)
    }

}
