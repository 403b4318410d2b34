package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlin.comparisons.compareValues

/** Orders addons by their meta rank. */
private class MetaRankComparator(private val repo: StreamRepository) : Comparator<InstalledAddon> {
    /**
     * Ascending, so lower meta rank sorts first; a null addon throws.
     */
    override fun compare(a: InstalledAddon?, b: InstalledAddon?) = compareValues(repo.metaRank(a!!), repo.metaRank(b!!))
}
