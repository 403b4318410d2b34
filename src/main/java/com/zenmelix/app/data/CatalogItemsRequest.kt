/*
 * Loads one catalog's item previews from the addon's base URL, using the catalog's type and id.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal class CatalogItemsRequest(
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val catalog: CatalogRef,
) {
    suspend operator fun invoke(): List<MetaPreview> = repository.api.fetchCatalog(addon.baseUrl, catalog.type, catalog.id)
}
