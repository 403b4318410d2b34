/*
 * Fetches one addon catalog under a permit of the shared semaphore, which caps concurrent catalog
 * requests across callers, and packs the items with addon and catalog identity into a CatalogRow.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun fetchTvRow(
    fetchGate: Semaphore,
    repository: StreamRepository,
    addon: InstalledAddon,
    catalog: CatalogRef,
): CatalogRow {
    fetchGate.withPermit {
        val raw = try {
            repository.addonRequest {
                repository.api.fetchCatalog(addon.baseUrl, catalog.type, catalog.id)
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation propagates; other exceptions yield an empty row rather than
            // failing the caller.
            throw ce
        } catch (_: Exception) {
            emptyList()
        }
        return CatalogRow(
            addonId = addon.id,
            addonName = addon.name,
            baseUrl = addon.baseUrl,
            catalogName = catalog.name,
            type = catalog.type,
            catalogId = catalog.id,
            items = raw,
        )
    }
}
