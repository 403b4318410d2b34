package com.zenmelix.app.data

import com.zenmelix.app.data.debrid.DebridSupport
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A resolved stream arrived: swap the matching placeholder row for it. [DebridSupport.isSamePendingRow]
 * is the only gate for finding that row. The swap is skipped if an equal row was already seen
 * (the streamIdentity dedupe).
 */
internal suspend fun applyResolved(
    mutex: Mutex,
    accStreams: MutableList<StreamItem>,
    seenStreams: LinkedHashSet<String>,
    preserveHeaderVariants: Boolean,
    scope: ProducerScope<StreamResult>,
    accSubs: List<Subtitle>,
    starredIds: Set<String>,
    preferredAddonId: String,
    item: StreamItem,
    fallbackHash: String?,
    titlePrefix: String,
    name: String
) {
    // Set inside the lock but read outside it, so the emit is skipped when nothing was swapped.
    var changed = false
    mutex.withLock {
        val idx = accStreams.indexOfFirst { DebridSupport.isSamePendingRow(it, item) }
        // Identity is taken from the resolved form (new name, no pendingKey), so it matches what
        // the row becomes. add() returns false for a repeat and the swap is skipped. The idx check
        // runs first, so no identity is recorded when no placeholder matches.
        if (idx >= 0 && seenStreams.add(streamIdentity(preserveHeaderVariants, item.copy(name = name)))) {
            val old = accStreams[idx]
            accStreams[idx] =
                old.copy(
                    name = name,
                    title = titlePrefix + (old.sourceName?.let { " \u00b7 $it" } ?: ""),
                    infoHash = old.infoHash ?: fallbackHash
                )
            changed = true
        }
    }
    if (changed) {
        // toList() snapshots both lists so later swaps don't show up in this batch.
        mutex.withLock { scope.send(StreamResult(prioritize(starredIds, preferredAddonId, accStreams.toList()), accSubs.toList())) }
    }
}
