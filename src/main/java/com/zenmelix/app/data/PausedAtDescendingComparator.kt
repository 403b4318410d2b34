/*
 * Orders playback entries by pausedAtMs, newest first, since b is compared before a.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.trakt.TraktApi

private class PausedAtDescendingComparator : Comparator<TraktApi.PlaybackEntry> {
    override fun compare(a: TraktApi.PlaybackEntry, b: TraktApi.PlaybackEntry) = compareValues(b.pausedAtMs, a.pausedAtMs)
}
