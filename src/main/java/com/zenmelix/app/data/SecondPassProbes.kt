/*
 * Retries streams with at most two probes in flight through probeSecondPassGated, drops null
 * probes, and returns the rest in input order.
 */
package com.zenmelix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun secondPassProbes(
    retry: List<StreamItem>,
    isTv: Boolean
): List<StreamProber.Probe> {
    return coroutineScope {
        // At most two probes run at the same time.
        val gate = Semaphore(2)
        // Any probe failure cancels the other probes and propagates out of coroutineScope.
        retry.map { stream ->
            async {
                probeSecondPassGated(gate, stream, isTv)
            }
        }.awaitAll().filterNotNull()
    }
}
