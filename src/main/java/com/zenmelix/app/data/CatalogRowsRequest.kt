/*
 * Fetches rows for all of one addon's catalogs concurrently, one child coroutine each, all sharing
 * the same key sets.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class CatalogRowsRequest(
    private val manifest: AddonManifest,
    private val addon: InstalledAddon,
    private val repository: StreamRepository,
    private val listedManifestKeys: MutableSet<String>,
    private val failedKeys: MutableSet<String>,
    private val authoritativeKeys: MutableSet<String>,
) {
    suspend operator fun invoke(): List<CatalogRow> = coroutineScope {
        manifest.catalogs.map { catalog ->
            async {
                CatalogRowRequest(addon, catalog, repository, listedManifestKeys, failedKeys, authoritativeKeys).invoke()
            }
        }.awaitAll().filterNotNull()
    }
}
