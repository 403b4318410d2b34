package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
    val api: StremioApi,
) {
@Volatile private var trailersCache: Pair<Long, Pair<List<TrailerItem>, List<TrailerItem>>>? = null

    /** Reindexes add-ons so each sort order matches its position in the stored list. */
    suspend fun normalizeAddonSortOrder() = withContext(Dispatchers.IO) {
        val dao = db.addonDao()
        // Only rows whose stored order differs from their index are rewritten.
        dao.getAll().forEachIndexed { index, addon ->
            if (addon.sortOrder != index) dao.upsert(addon.copy(sortOrder = index))
        }
    }

    // --- Add-ons ---
    private suspend fun enabledAddons(): List<InstalledAddon> =
        db.addonDao().getAll().filter { it.enabled }

    suspend fun catalogAddons(): List<InstalledAddon> = withContext(Dispatchers.IO) {
        enabledAddons().filter { it.hasCatalog }
    }

    // --- Trending trailers (movies + TV from add-ons' trend catalogs) ---
    /** Trending titles from the first add-on whose catalogs return any items. */
    suspend fun trendingForTrailers(): List<TrailerItem> = withContext(Dispatchers.IO) {
        val addons = catalogAddons()
        if (addons.isEmpty()) return@withContext emptyList()
        val ordered = addons.sortedWith(repositorySortOrder())
        val out = LinkedHashMap<String, TrailerItem>()
        for (addon in ordered) {
            // A failing manifest or catalog fetch skips that add-on or type instead of failing the
            // whole call.
            val manifest = runCatching { cachedManifest(addon.baseUrl) }.getOrNull() ?: continue
            for (type in listOf("movie", "series")) {
                // Prefer a catalog whose id mentions "trend", else any catalog of this type
                val catalog = manifest.catalogs.firstOrNull {
                    it.type == type && it.id.lowercase().contains("trend")
                } ?: manifest.catalogs.firstOrNull { it.type == type } ?: continue
                val items = runCatching { api.fetchCatalog(addon.baseUrl, type, catalog.id) }
                    .getOrNull() ?: continue
                for (item in items) {
                    // The key includes the add-on id, so the same item from one add-on's movie and
                    // series catalogs is kept once, with the first type seen.
                    val key = "${addon.id}|${item.id}"
                    if (!out.containsKey(key)) {
                        out[key] = TrailerItem(addon.id, addon.baseUrl, type, item)
                    }
                }
            }
            // Stopping at the first add-on with any items means later add-ons never contribute,
            // even when this one returned only movies or only series.
            if (out.isNotEmpty()) break
        }
        out.values.toList()
    }

    /** Trending with a 15-minute memory cache, split into movies and series. */
    suspend fun trendingTrailersCached(forceRefresh: Boolean = false): Pair<List<TrailerItem>, List<TrailerItem>> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cache = trailersCache
            // 15 * 60 * 1000 = 900,000 ms.
            if (!forceRefresh && cache != null && now - cache.first < 15 * 60 * 1000L) {
                return@withContext cache.second
            }
            val all = trendingForTrailers()
            val pair = all.filter { it.type == "movie" } to all.filter { it.type == "series" }
            // An empty result is cached too, so it is served for 15 minutes unless forceRefresh is
            // set.
            trailersCache = now to pair
            pair
        }

    companion object

}
