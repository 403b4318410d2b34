package com.zenmelix.app.data

import com.zenmelix.app.data.simkl.SimklApi

/**
 * Arguments are swapped, so lexicographically later timestamps come first.
 */
private class LastWatchedAtDescendingComparator : Comparator<SimklApi.WatchingEntry> {
    // Timestamps are compared as plain strings; a missing one sorts last.
    override fun compare(a: SimklApi.WatchingEntry, b: SimklApi.WatchingEntry) =
        compareValues(b.lastWatchedAt ?: "", a.lastWatchedAt ?: "")
}
