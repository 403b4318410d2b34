/*
 * Fetches rows for every installed addon at once, with one async child per addon in the receiver
 * scope. The rows are joined in the order of installed, not in the order the fetches finish. All
 * calls share the same sets and flag, so they must be concurrent collections. An empty list gives
 * no rows, and a failure in any single fetch propagates out of the whole call.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.fetchAllAddonRows(
    installed: List<InstalledAddon>,
    repository: StreamRepository,
    successfulManifests: ConcurrentHashMap.KeySetView<String, Boolean>,
    catalogProviderIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    authoritativeKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    manifestFailed: AtomicBoolean,
    listedManifestKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    failedKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
): List<CatalogRow> = installed.map { addon ->
    async {
        fetchAddonRows(
            addon,
            repository,
            successfulManifests,
            catalogProviderIds,
            authoritativeKeys,
            manifestFailed,
            listedManifestKeys,
            failedKeys,
        )
    }
}.awaitAll().flatten()
