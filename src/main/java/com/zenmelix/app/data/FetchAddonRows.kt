/*
 * Builds the catalog rows for one installed addon from its cached manifest, and records the
 * outcome in sets shared with parallel callers. A missing manifest raises manifestFailed and
 * yields no rows. Otherwise the addon id joins successfulManifests, and the stored record is
 * refreshed before rows are requested.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchAddonRows(
    addon: InstalledAddon,
    repository: StreamRepository,
    successfulManifests: ConcurrentHashMap.KeySetView<String, Boolean>,
    catalogProviderIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    authoritativeKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    manifestFailed: AtomicBoolean,
    listedManifestKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    failedKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
): List<CatalogRow> {
    val manifest = repository.cachedManifest(addon.baseUrl) ?: run {
        manifestFailed.set(true)
        return emptyList()
    }
    // Recorded before the database write, so a failed upsert still counts the manifest as loaded.
    successfulManifests.add(addon.id)
    try {
        repository.db.addonDao().upsert(
            addon.copy(
                types = manifest.types.joinToString(","),
                resources = manifest.resources.joinToString(","),
                configurable = manifest.configurable,
            ),
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that cancelling the caller still stops this call; any other
        // upsert failure is ignored.
        throw cancelled
    } catch (_: Exception) {
    }
    // Checked after the upsert, so an addon with no catalog resource still has its types and
    // resources stored.
    if ("catalog" !in manifest.resources) return emptyList()
    // Remember providers that ship at least one non-tv catalog.
    if (manifest.catalogs.any { it.type != "tv" }) catalogProviderIds.add(addon.id)

    // An addon without declared catalogs marks all of its keys as authoritative.
    if (manifest.catalogs.isEmpty()) authoritativeKeys.add("${addon.id}|*")
    return coroutineScope {
        CatalogRowsRequest(
            manifest, addon, repository, listedManifestKeys,
            failedKeys, authoritativeKeys,
        )()
    }
}
