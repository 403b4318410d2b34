/*
 * Orders items by PlaybackState.updatedAt, newest first, because the second argument is compared
 * before the first.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.PlaybackState

class PlaybackUpdatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int = kotlin.comparisons.compareValues((o2 as PlaybackState)?.updatedAt, (o1 as PlaybackState)?.updatedAt)
}
