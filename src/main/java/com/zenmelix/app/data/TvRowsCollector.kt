package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches live catalog rows from all installed addons concurrently; the catalog
 * fetches share a semaphore with two permits. Drops empty rows and
 * de-duplicates identical catalogs.
 */
internal suspend fun collectTvRows(repository: StreamRepository, installed: List<InstalledAddon>): List<CatalogRow> = coroutineScope {
    // Two permits cap catalog loads across all addons combined; the outer per-addon tasks only
    // read cached manifests and take no permit.
    val sem = Semaphore(2)
    val jobs = installed.map { addon ->
        async {
            // A missing manifest gives that addon no rows.
            val manifest = repository.cachedManifest(addon.baseUrl)
            (manifest?.catalogs ?: emptyList()).filter { catalog ->
                isLiveCatalog(catalog.type, catalog.id, catalog.name)
            }.map { catalog ->
                async {
                    fetchTvRow(sem, repository, addon, catalog)
                }
            }.awaitAll().filter { it.items.isNotEmpty() }
        }
    }
    // The first row per addonId|type|catalogId key wins, in installed order.
    jobs.awaitAll().flatten()
        .distinctBy { "${it.addonId}|${it.type}|${it.catalogId}" }
}
