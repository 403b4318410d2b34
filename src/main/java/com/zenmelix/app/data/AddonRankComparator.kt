/*
 * Orders catalog rows ascending by the repository's meta rank for each row's addon.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

class AddonRankComparator(
    private val byAddonId: Map<String, InstalledAddon>,
    private val repository: StreamRepository,
) : Comparator<CatalogRow> {
    /**
     * Rows whose addon is missing from the map rank as 2.
     */
    override fun compare(a: CatalogRow, b: CatalogRow): Int =
        compareValues(byAddonId[a.addonId]?.let { repository.metaRank(it) } ?: 2, byAddonId[b.addonId]?.let { repository.metaRank(it) } ?: 2)
}
