package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(private val db: AppDatabase) {
    @Volatile
    private var trailersCache: Pair<Long, Pair<List<TrailerItem>, List<TrailerItem>>>? = null

    @Volatile
    private var tvRowsMemoryCache: Pair<Long, List<CatalogRow>>? = null

    @Volatile
    private var catalogCache: List<CachedMeta> = emptyList()

    private val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    companion object

    suspend fun setAddonEnabled(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        // An unknown id returns without changing anything.
        val a = db.addonDao().getAll().find { it.id == id } ?: return@withContext
        db.addonDao().upsert(a.copy(enabled = enabled))
        // The manifest cache is keyed by base URL, not by addon id.
        manifestCache.remove(a.baseUrl)
        invalidateAddonCaches(id)
        if (!enabled) {
            db.catalogCacheDao().deleteByAddonId(id)
        }
    }

    // Drops cached catalog, row, trailer and subtitle data that may come from this addon.
    private suspend fun invalidateAddonCaches(addonId: String) {
        // Entries from other addons stay in memory, while the row and trailer caches are dropped
        // whole.
        catalogCache = catalogCache.filterNot { it.addonId == addonId }
        tvRowsMemoryCache = null
        trailersCache = null
        db.catalogCacheDao().deleteByAddonId(addonId)
        // The subtitle cache is cleared for every addon, not just this one.
        db.subtitleCacheDao().clearAll()
    }

    suspend fun exportPortableAddonUrls(includeLockedPlaceholdersForRollback: Boolean = false): Map<String, PortableAddonUrlConfig> = withContext(Dispatchers.IO) {
        // If an id appears more than once, associate keeps the last row's config.
        db.addonDao().getAll()
            .asSequence()
            .filter {
                // Locked placeholder URLs are only exported for a rollback.
                includeLockedPlaceholdersForRollback || !isLockedAddonUrlPlaceholder(it.baseUrl)
            }
            .associate { it.id to PortableAddonUrlConfig(it.baseUrl, it.enabled) }
    }

    suspend fun restorePortableAddonUrls(configs: Map<String, PortableAddonUrlConfig>, allowOverwriteForRollback: Boolean = false): Result<Int> {
        // Cancellation is rethrown; any other exception becomes a failed Result.
        try {
        return withContext(Dispatchers.IO) {
            restorePortableAddonUrlsBlock(configs, this@StreamRepository, allowOverwriteForRollback)
        }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    suspend fun setAddonStarred(id: String, starred: Boolean) = withContext(Dispatchers.IO) {
        val a = db.addonDao().getAll().find { it.id == id } ?: return@withContext
        db.addonDao().upsert(a.copy(starred = starred))
    }

    suspend fun swapAddonOrder(id1: String, id2: String) = withContext(Dispatchers.IO) {
        val dao = db.addonDao()
        val all = dao.getAll()
        val a1 = all.find { it.id == id1 } ?: return@withContext
        val a2 = all.find { it.id == id2 } ?: return@withContext
        // Both orders are read before either write, so the values really swap. With id1 == id2
        // both writes store the same order.
        val o1 = a1.sortOrder
        val o2 = a2.sortOrder
        dao.upsert(a1.copy(sortOrder = o2))
        dao.upsert(a2.copy(sortOrder = o1))
    }

}
