package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/** Orders addons by their meta rank. */
class MetaRankComparator(private val repository: StreamRepository) : Comparator<InstalledAddon> {
    /**
     * Ascending, so the lower metaRank sorts first.
     */
    override fun compare(a: InstalledAddon, b: InstalledAddon): Int =
        compareValues(repository.metaRank(a), repository.metaRank(b))
}
