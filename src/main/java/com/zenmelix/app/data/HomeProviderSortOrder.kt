/*
 * Orders addons by a primary comparator and falls back to ascending sortOrder when it returns 0.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

private class HomeProviderSortOrder(
    private val primary: Comparator<InstalledAddon>
) : Comparator<InstalledAddon> {
    override fun compare(first: InstalledAddon, second: InstalledAddon): Int {
        val c = primary.compare(first, second)
        // If primary ties and sortOrder is 2 versus 1, the result is positive, so second comes
        // first.
        return if (c != 0) c else compareValues(first.sortOrder, second.sortOrder)
    }
}
