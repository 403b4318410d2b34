/*
 * Sorts addons by a wrapped comparator and falls back to sortOrder only when that comparator
 * reports a tie.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import kotlin.comparisons.compareValues

/** Uses [thenBy] first and breaks ties by [InstalledAddon.sortOrder]. */
private class ThenBySortOrder(private val thenBy: Comparator<InstalledAddon>) : Comparator<InstalledAddon> {
    override fun compare(a: InstalledAddon?, b: InstalledAddon?): Int {
        val nestedThen = thenBy.compare(a, b)
        if (nestedThen != 0) return nestedThen
        // For example, a tie between sortOrder 2 and sortOrder 5 gives a negative result, so the
        // first addon comes first.
        return compareValues(a!!.sortOrder, b!!.sortOrder)
    }
}
