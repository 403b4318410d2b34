/*
 * Fetches a catalog's previews filtered by genre from the addon, for the given content type.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal class RelatedMetasRequest(
    private val repository: StreamRepository,
    private val addon: InstalledAddon,
    private val type: String,
    private val catalog: CatalogRef,
    private val genre: String,
) {
    /**
     * Any thrown error becomes null.
     */
    suspend operator fun invoke(): List<MetaPreview>? = runCatching {
        repository.api.fetchCatalogGenre(addon.baseUrl, type, catalog.id, genre)
    }.getOrNull()
}
