/*
 * Searches one addon's cached manifest for each requested type, querying up to three
 * search-capable catalogs per type and tagging every returned preview with the addon's id, name
 * and base URL.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

import java.util.concurrent.CancellationException

internal class SearchAddonTypes(
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val types: List<String>,
    private val query: String,
) {
    suspend operator fun invoke(): List<CachedMeta> {
        val results = mutableListOf<CachedMeta>()
        // Without a cached manifest the addon contributes nothing and no request is made.
        val manifest = repository.cachedManifest(addon.baseUrl) ?: return emptyList()
        for (type in types) {
            // take(3) caps requests per type, so movie plus series means at most six catalog
            // calls.
            val catalogs = manifest.catalogs.filter { it.type == type && it.supportsSearch }.take(3)
            for (catalog in catalogs) {
                try {
                    val previews = repository.addonRequest {
                        SearchCatalogRequest(repository, addon, type, catalog, query)()
                    }
                    for (preview in previews) {
                        // The preview's type is overwritten with the type that was searched.
                        results += CachedMeta(
                            addonId = addon.id,
                            addonName = addon.name,
                            addonBaseUrl = addon.baseUrl,
                            meta = preview.copy(type = type)
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrowing keeps a timeout or cancellation from being swallowed by the
                    // generic catch below.
                    throw e
                } catch (_: Exception) {
                    // A failing catalog is skipped; cancellation still propagates.
                }
            }
        }
        return results
    }
}
