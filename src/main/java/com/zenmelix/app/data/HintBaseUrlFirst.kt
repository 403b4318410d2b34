/*
 * Puts addons whose baseUrl equals the hint before all others.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon

private class HintBaseUrlFirst(
    private val hintBaseUrl: String
) : Comparator<InstalledAddon> {
    /**
     * Swapping the arguments makes true, a match, sort first; two matches or two non-matches tie.
     */
    override fun compare(first: InstalledAddon, second: InstalledAddon): Int =
        compareValues(second.baseUrl == hintBaseUrl, first.baseUrl == hintBaseUrl)
}
