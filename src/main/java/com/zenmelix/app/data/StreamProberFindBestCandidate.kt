package com.zenmelix.app.data

import android.os.SystemClock
import com.zenmelix.app.data.StreamProber.Probe
import com.zenmelix.app.data.StreamProber.Verdict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

/**
 * Picks the best playable stream: filters to http(s) candidates, probes them
 * and ranks the survivors by resolution, quality cap and preferred language.
 */
internal suspend fun CoroutineScope.findBestCandidate(
    streams: List<StreamItem>,
    maxSizeGb: Int,
    explicitQuality: String?,
    qualityCap: String?,
    preferredLanguage: String?,
    isTv: Boolean
): StreamItem? {
    // Only http(s) URLs are probed; with none, there is no candidate.
    var httpStreams = streams.filter { it.url.startsWith("http://") || it.url.startsWith("https://") }
    if (httpStreams.isEmpty()) return null
    // Size limit only applies when it leaves something and actually removes a candidate.
    if (maxSizeGb > 0) {
        val withinSize = httpStreams.filter {
            val gb = StreamProber.sizeGbOf(it)
            // A stream with unknown size is kept by the size limit.
            gb == null || gb <= maxSizeGb
        }
        if (withinSize.isNotEmpty() && withinSize.size < httpStreams.size) httpStreams = withinSize
    }
    if (explicitQuality != null) {
        val wantedRank = StreamProber.qualityRank(explicitQuality)
        val matching = httpStreams.filter { StreamProber.resolutionScore(it) == wantedRank }
        // A quality with no matching stream is ignored rather than leaving nothing.
        if (matching.isNotEmpty()) httpStreams = matching
    }
    // Partition candidates against the [urlVerdicts] cache before probing.
    // Fresh ALIVE URLs go straight to ranking with their cached
    // (cl, resolution) and need no probe. Fresh DEAD URLs are dropped.
    // Everything else is probed.
    val freshTtl = 10 * 60_000L
    val now = SystemClock.elapsedRealtime()
    val aliveProbes = ArrayList<Probe>()
    val unknowns = ArrayList<StreamItem>()
    httpStreams.forEach { c ->
        val at = StreamProber.verdictAtMs[c.url]
        val v = StreamProber.urlVerdicts[c.url]
        when {
            at == null || v == null -> unknowns.add(c)
            // After 10 minutes a cached verdict is stale and re-probed, even DEAD.
            now - at >= freshTtl -> unknowns.add(c)
            v == Verdict.DEAD -> {} // skip
            v == Verdict.ALIVE -> {
                val info = StreamProber.aliveProbeInfo[c.url]
                // Without cached info, the content length counts as 0 and resolution is re-scored
                // from the stream.
                aliveProbes.add(Probe(c, info?.first ?: 0L, info?.second ?: StreamProber.resolutionScore(c)))
            }
        }
    }
    // At most 12 unknown URLs are probed; the rest are never considered.
    val firstPass = unknowns.take(12)
    // First pass probe (the bulk), capped at 25s.
    val firstOutcomes = if (firstPass.isEmpty()) emptyList() else
        withTimeoutOrNull(25_000L) { firstPassProbes(firstPass, isTv) }
    // If the whole first pass times out, only cached ALIVE probes remain and no second pass runs.
    val first = aliveProbes + firstOutcomes?.mapNotNull { it.probe }.orEmpty()
    // Second pass: if the first pass timed out on some URLs and no probe so
    // far reaches the best resolution among them, run a small second-pass
    // probe on the higher-resolution timed-out URLs.
    val timedOutStreams = firstOutcomes
        .orEmpty()
        .filterNot { it.probe != null }
        .filter { it.timedOut }
        .map { it.stream }
    val maxFirstScaled = timedOutStreams.maxOfOrNull { StreamProber.resolutionScore(it) } ?: -1
    // -1 with no timed-out streams, so any probe counts as already top.
    val alreadyTopAlive = first.any { it.resolution >= maxFirstScaled }
    val needSecond = timedOutStreams.isNotEmpty() && !alreadyTopAlive
    val second = if (needSecond) {
        // Rank by descending resolution; probe the top 4 URLs.
        val maxFirstResolution = first.maxOfOrNull { it.resolution } ?: 0
        // Only timed-out URLs at least as high as the best probe so far can improve the pick.
        val top = timedOutStreams
            .filter { StreamProber.resolutionScore(it) >= maxFirstResolution }
            .sortedByDescending { StreamProber.resolutionScore(it) }
            .take(4)
        if (top.isNotEmpty()) {
            withTimeoutOrNull(16_000L) { secondPassProbes(top, isTv) }
                ?: emptyList()
        } else emptyList()
    } else emptyList()
    // Each probe keeps the resolution score it was measured with.
    val probes: List<Probe> = first + second
    // With a cap, rank by proximity to the cap; without, descending.
    val ceilingRank = when (qualityCap) {
        "480p" -> 1; "720p" -> 2; "1080p" -> 3; "2160p" -> 4; else -> null
    }
    val resolutionOrdered = if (ceilingRank != null) {
        // Cap 720p (rank 2): ranks 1, 2, 3 give distances 1, 0, 1, so 2 wins, then 1 beats 3 as
        // within the cap, then the smaller content length.
        probes.sortedWith(compareBy<Probe> { abs(it.resolution - ceilingRank) }
            .thenByDescending { it.resolution <= ceilingRank }
            .thenBy { it.ttfbMs })
    } else {
        probes.sortedWith(compareByDescending<Probe> { it.resolution }
            .thenBy { it.ttfbMs })
    }
    // Language match as a tiebreak within a resolution rank: among each run
    // of equal resolution, streams matching the preferred language come
    // first. Resolution stays the outer key.
    val orderedRaw = if (preferredLanguage.isNullOrBlank()) {
        resolutionOrdered
    } else {
        val out = ArrayList<Probe>(resolutionOrdered.size)
        var i = 0
        // Both orders keep equal resolutions adjacent, so each run is one whole rank.
        while (i < resolutionOrdered.size) {
            val res = resolutionOrdered[i].resolution
            val group = ArrayList<Probe>()
            while (i < resolutionOrdered.size && resolutionOrdered[i].resolution == res) {
                group += resolutionOrdered[i]; i++
            }
            out += group.filter { StreamProber.languageMatches(it.stream, preferredLanguage) }
            out += group.filter { !StreamProber.languageMatches(it.stream, preferredLanguage) }
        }
        out
    }
    // Null when no candidate was alive.
    return orderedRaw.firstOrNull()?.stream
}
