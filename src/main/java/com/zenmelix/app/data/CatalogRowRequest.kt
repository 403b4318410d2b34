/*
 * Builds one row for a single addon catalog and records its key in the caller's shared sets: every
 * checked catalog is listed, catalogs returning items become authoritative, and fetches that throw
 * are marked failed.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException

internal class CatalogRowRequest(
    private val addon: InstalledAddon,
    private val catalog: CatalogRef,
    private val repository: StreamRepository,
    private val listedManifestKeys: MutableSet<String>,
    private val failedKeys: MutableSet<String>,
    private val authoritativeKeys: MutableSet<String>,
) {
    suspend operator fun invoke(): CatalogRow? {
        // Key example: "a1|movie|top" for addon a1, type movie, id top.
        val key = "${addon.id}|${catalog.type}|${catalog.id}"
        // Hidden catalogs are listed but never fetched.
        if (!repository.settings.isCatalogOnHome(addon.id, catalog.id, addon.showOnHome, catalog.type)) {
            listedManifestKeys.add(key)
            return null
        }

        listedManifestKeys.add(key)
        try {
            val items = repository.addonRequest(CatalogItemsRequest(repository, addon, catalog)::invoke)
            // Null or empty results yield no row and are not marked failed.
            if (!items.isNullOrEmpty()) authoritativeKeys.add(key)
            if (!items.isNullOrEmpty()) {
                return CatalogRow(
                    addon.id,
                    addon.name,
                    addon.baseUrl,
                    catalog.name,
                    catalog.type,
                    catalog.id,
                    items,
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation isn't recorded as a failure.
            throw cancellation
        } catch (_: Exception) {
            failedKeys.add(key)
            return null
        }

        return null
    }
}
