package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
    val settings: SettingsStore,
) {
    /** One choice per enabled addon that offers catalogs, holding its distinct non-tv catalogs. */
    suspend fun homeCatalogChoices(): List<HomeCatalogChoice> = withContext(Dispatchers.IO) {
        val enabled = enabledAddons()
        val out = ArrayList<HomeCatalogChoice>()
        // This uses the same ordering as resolveHomeProviderId, so falling back to the first
        // choice follows the same rank.
        for (addon in enabled.sortedWith(compareBy<InstalledAddon> { metaRank(it) }.thenBy { it.id })) {
            // A missing cached manifest triggers a refresh; addons whose manifest can't be
            // obtained are skipped.
            val manifest = cachedManifest(addon.baseUrl) ?: refreshManifest(addon.baseUrl) ?: continue
            if (!manifest.resources.contains("catalog")) continue
            val catalogs = manifest.catalogs
                .filter { it.type != "tv" }
                .distinctBy { "${it.type}|${it.id}" }
            if (catalogs.isEmpty()) continue
            out.add(HomeCatalogChoice(addon.id, addon.name, addon.showOnHome, catalogs))
        }
        out
    }

    private fun resolveHomeProviderId(enabled: List<InstalledAddon>): String? {
        if (enabled.isEmpty()) return null
        settings.getHomeMetaProviderAddonId()?.let { wanted ->
            if (enabled.any { it.id == wanted }) return wanted
        }
        // The saved provider counts only when it is among the candidates; otherwise the lowest
        // metaRank wins, with ties broken by id so the pick stays stable.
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
            val metaCandidates = enabled
                .filter { addon -> cacheAll.any { it.addonId == addon.id && it.type != "tv" } }
            // If no enabled addon has cached non-tv catalogs, providerId is null and rows from
            // every enabled addon pass this filter.
            val providerId = resolveHomeProviderId(metaCandidates)
            val filtered = cacheAll
                .filter { entry ->
                    if (providerId != null && entry.addonId != providerId) return@filter false
                    // Cache entries of addons that are no longer enabled are dropped.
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
            // The search cache gets only the rows kept for home, before sorting.
            updateSearchCache(filtered)
            sortRowsByPreference(filtered, enabled.associateBy { it.id })
        } catch (_: Exception) {
            // Reading the cache failed: prune oversized entries and show no rows.
            pruneOversizedCache()
            emptyList()
        }
    }

}
