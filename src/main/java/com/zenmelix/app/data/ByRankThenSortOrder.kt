/*
 * Orders installed addons by a supplied comparator and breaks its ties by ascending sortOrder.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

internal class ByRankThenSortOrder(
    private val primary: Comparator<InstalledAddon>
) : Comparator<InstalledAddon> {
    override fun compare(first: InstalledAddon, second: InstalledAddon): Int {
        val c = primary.compare(first, second)
        // If primary ties and sortOrder is 3 versus 5, the result is negative, so first comes
        // earlier.
        return if (c != 0) c else compareValues(first.sortOrder, second.sortOrder)
    }
}
