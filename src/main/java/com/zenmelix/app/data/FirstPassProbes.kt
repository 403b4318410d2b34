/*
 * Probes every candidate stream concurrently through probeFirstPassGated, with all calls sharing
 * one four-permit semaphore, and returns one outcome per candidate in candidate order.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun firstPassProbes(
    candidates: List<StreamItem>,
    isTv: Boolean
): List<StreamProber.ProbeOutcome> {
    return coroutineScope {
        // At most four probes run at the same time.
        val gate = Semaphore(4)
        // If any probe throws, coroutineScope cancels the remaining probes and rethrows.
        candidates.map { stream ->
            async {
                probeFirstPassGated(gate, stream, isTv)
            }
        }.awaitAll()
    }
}
