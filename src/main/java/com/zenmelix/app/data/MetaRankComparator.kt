package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

/** Orders addons by the repository's meta rank, lowest first. */
internal class MetaRankComparator(
    private val repository: StreamRepository
) : Comparator<InstalledAddon> {
    /**
     * Equal ranks return 0; a stable sort keeps those addons in input order.
     */
    override fun compare(first: InstalledAddon, second: InstalledAddon): Int =
        compareValues(repository.metaRank(first), repository.metaRank(second))
}
