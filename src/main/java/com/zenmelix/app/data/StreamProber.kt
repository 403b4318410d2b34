package com.zenmelix.app.data

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Probes up to 12 of the HTTP(S) streams and returns them ordered by
 * Time-To-First-Byte, followed by the remaining streams in their original order.
 * Probing is capped to [deadlineMs]; on timeout only the probes that finished are ranked.
 */
private suspend fun rankByProbe(
    streams: List<StreamItem>,
    deadlineMs: Long,
    isTv: Boolean,
): List<StreamItem> {
    val candidates = streams.filter {
        it.url.startsWith("http://") || it.url.startsWith("https://")
    }.take(12)
    if (candidates.isEmpty()) return streams

    // Declared outside withTimeout so probes finished before cancellation stay available for
    // ranking.
    val collected = mutableListOf<StreamProber.Probe>()
    try {
        withTimeout(deadlineMs) {
            probeCandidates(candidates, isTv, collected)
        }
    } catch (_: TimeoutCancellationException) {
        // Keep whatever probes completed before the deadline.
    }

    val ranked = collected.sortedBy { it.ttfbMs }.map { it.stream }
    val seen = ranked.map { it.url }.toSet()
    // Streams sharing a probed URL are dropped here, so duplicates collapse to the ranked entry;
    // unprobed or timed-out streams keep their original order.
    return ranked + streams.filter { it.url !in seen }
}
