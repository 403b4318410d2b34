package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.InstalledAddon
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val context: Context,
    private val httpClient: HttpClient
) {
    private val db = AppDatabase.get(context)

    @Volatile private var pendingCatalog: CatalogRow? = null

    // Looks in the cached catalog rows first and only refetches them when no row matches.
    suspend fun rederivePendingCatalog(addonId: String, type: String, catalogId: String): CatalogRow? {
        // The pending row is reused only when all three keys match.
        pendingCatalog?.let { row ->
            if (row.addonId == addonId && row.type == type && row.catalogId == catalogId) return row
        }
        // A failed load counts as no rows, so errors end in a null result instead of an exception.
        val cached = runCatching { loadCatalogRowsCached() }.getOrElse { emptyList() }
            .firstOrNull { it.addonId == addonId && it.type == type && it.catalogId == catalogId }
        if (cached != null) {
            setPendingCatalog(cached)
            return cached
        }
        val refreshed = runCatching { refreshCatalogRows() }.getOrElse { emptyList() }
            .firstOrNull { it.addonId == addonId && it.type == type && it.catalogId == catalogId }
        if (refreshed != null) setPendingCatalog(refreshed)
        return refreshed
    }
    private val manifestCache = ConcurrentHashMap<String, Pair<Long, AddonManifest>>()

    suspend fun addAddonFromUrl(input: String): Result<InstalledAddon> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = normalizeAddonBase(input)
            val manifest = addonRequest {
                httpClient.get("$baseUrl/manifest.json").body<AddonManifest>()
            }
            val addon = InstalledAddon(
                id = manifest.id,
                name = manifest.name,
                baseUrl = baseUrl,
                version = manifest.version,
                description = manifest.description,
                types = manifest.types.joinToString(","),
                resources = manifest.resources.joinToString(","),
                configurable = manifest.configurable,
                logoUrl = manifest.logo,
                isBuiltIn = false
            )
            db.addonDao().upsert(addon)
            // Keyed by the normalized base URL and stamped with the fetch time in milliseconds.
            manifestCache[baseUrl] = System.currentTimeMillis() to manifest
            invalidateAddonCaches(manifest.id)
            addon
        }
    }

    suspend fun refreshAddon(id: String): Result<AddonRefreshOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = db.addonDao()
            // An unknown id fails the returned Result instead of throwing.
            val addon = dao.getAll().firstOrNull { it.id == id }
                ?: error("Addon not found")
            val manifest = addonRequest {
                httpClient.get("${addon.baseUrl}/manifest.json").body<AddonManifest>()
            }
            val old = addon.version
            // Keeps the stored logo when the new manifest has none; every other field takes the
            // manifest's value.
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
            manifestCache.remove(addon.baseUrl)
            invalidateAddonCaches(id)
            val newVer = manifest.version
            // Updated is reported only when a previous version was recorded and differs, e.g.
            // "1.0.0" to "1.1.0". A blank stored version always gives UpToDate.
            if (old.isNotBlank() && newVer != old) {
                AddonRefreshOutcome.Updated(oldVersion = old, newVersion = newVer)
            } else {
                AddonRefreshOutcome.UpToDate(version = newVer)
            }
        }
    }

    suspend fun removeAddon(id: String): Unit = withContext(Dispatchers.IO) {
        // Read the base URL before deleting the row; after deleteById the lookup finds nothing and
        // the cached manifest for that base would never be removed.
        val base = db.addonDao().getAll().firstOrNull { it.id == id }?.baseUrl
        db.addonDao().deleteById(id)
        base?.let { manifestCache.remove(it) }
        invalidateAddonCaches(id)
        db.catalogCacheDao().deleteByAddonId(id)
    }

    companion object
}
