/*
 * Performs one catalog search through the repository's API for a single addon, passing its base
 * URL, the content type, the catalog id and the query.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal class SearchCatalogRequest(
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val type: String,
    private val catalog: CatalogRef,
    private val query: String,
) {
    suspend operator fun invoke(): List<MetaPreview> =
        repository.api.searchCatalog(addon.baseUrl, type, catalog.id, query)
}
