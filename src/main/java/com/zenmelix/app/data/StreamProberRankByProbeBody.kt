package com.zenmelix.app.data

import com.zenmelix.app.data.StreamProber.Probe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.probeCandidates(
    candidates: List<StreamItem>,
    isTv: Boolean,
    alive: MutableList<Probe>,
) {
    // Bound concurrency to 4 probes at a time via a Semaphore so large
    // candidate sets can't open unbounded parallel sockets.
    val gate = Semaphore(4)
    // All coroutines start at once; the semaphore only limits how many probe concurrently.
    val deferred = candidates.map { c ->
        async { probeGated(gate, c, isTv) }
    }
    // Awaiting in list order keeps alive in candidate order; a failed probe rethrows here.
    deferred.forEach { d -> d.await()?.let { alive.add(it) } }
}
