/*
 * Orders addons by a primary comparator, then by the repository's metaRank in ascending order.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

private class MetaAddonsForThenRank(
    private val primary: Comparator<InstalledAddon>,
    private val repository: StreamRepository
) : Comparator<InstalledAddon> {
    override fun compare(first: InstalledAddon, second: InstalledAddon): Int {
        val c = primary.compare(first, second)
        // A non-zero primary result decides the order, so metaRank is looked up only on ties.
        if (c != 0) return c
        return compareValues(repository.metaRank(first), repository.metaRank(second))
    }
}
