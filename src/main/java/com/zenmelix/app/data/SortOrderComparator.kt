/*
 * Breaks ties of a base comparator by each row's addon sortOrder, ascending.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

class SortOrderComparator(private val base: Comparator<CatalogRow>, private val byAddonId: Map<String, InstalledAddon>) : Comparator<CatalogRow> {
    /**
     * Among ties, rows with an unmapped addon sort last.
     */
    override fun compare(a: CatalogRow, b: CatalogRow): Int = base.compare(a, b).takeIf { it != 0 } ?: compareValues(byAddonId[a.addonId]?.sortOrder ?: Int.MAX_VALUE, byAddonId[b.addonId]?.sortOrder ?: Int.MAX_VALUE)
}
