package com.zenmelix.app.data

import android.os.SystemClock
import java.io.InterruptedIOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probes a list of stream URLs in parallel and picks the playable one with the
 * best resolution and fastest first-byte.
 *
 * A HEAD request is tried first; a GET with a Range header is the fallback
 * (works against CDNs that reject HEAD, and detects HTML error pages
 * masquerading as 200).
 */
object StreamProber {

    /**
     * Each probe may make two calls (HEAD, then GET), each capped at connect+read = 8 s. Twelve
     * probes over 4 threads can therefore run past the 25 s overall deadline, and the deadline
     * cuts them off.
     */
    private const val MAX_PROBES = 12
    private const val MAX_PARALLEL = 4

    // First-pass probe timeouts (HTTP connect + read). The call timeout is
    // their sum.
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 4000

    // Overall deadline for collecting first-pass probe results.
    private const val OVERALL_TIMEOUT_MS = 25_000L

    // Second-chance tuning. When the first pass has zero successful probes,
    // a few timed-out streams are re-tested with longer connect/read
    // timeouts. Capped at 4 to bound the worst-case wallclock added to
    // playback start.
    private const val SECOND_CHANCE_MAX = 4
    private const val SECOND_CHANCE_CONNECT_MS = 5000
    private const val SECOND_CHANCE_READ_MS = 9000
    /**
     * Each second-chance call may take up to 5+9 = 14 s, and a probe may make two calls. The 16 s
     * deadline stops collection before a probe's worst case of 28 s.
     */
    private const val SECOND_CHANCE_OVERALL_MS = 16_000L

    // ─── Per-URL + per-host verdict cache (in-memory) ───────────────────────
    //
    // Kept in-process so the same URL isn't probed over and over within a
    // session, and so a whole host can be skipped once it keeps failing.
    enum class Verdict { ALIVE, DEAD }

    /** URL → latest verdict from the most recent probe of that URL. */
    internal val urlVerdicts = ConcurrentHashMap<String, Verdict>()

    /**
     * URL → SystemClock.elapsedRealtime() at the last probe. Used by the
     * picker entry point to decide whether to reuse the cached verdict
     * (still inside [VERDICT_REUSE_MS]) or re-probe fresh.
     */
    internal val verdictAtMs = ConcurrentHashMap<String, Long>()

    /**
     * URL → the most-recent *successful* probe's TTFB + resolution.
     * Refilled on every fresh probe; invalidated on DEAD verdicts. Used by
     * [findBest] to skip probing a candidate that we already know is alive.
     *
     * We store the resolution score alongside TTFB so the cached entry can
     * be ranked without running a probe — the same logic the probe path
     * uses for its tie-break.
     */
    internal val aliveProbeInfo = ConcurrentHashMap<String, Pair<Long, Int>>()

    /** Verdict reuse window (10 min). */
    private const val VERDICT_REUSE_MS = 600_000L

    /** Host of [u] or null if malformed. Lower-cased so www.example.com and
     * WWW.Example.com match. CDN-aware de-duping (cdn1.example.com URLs differ but
     * route to the same backend) is out of scope. */
    private fun hostOf(u: String): String? = runCatching { URI(u).host }.getOrNull()?.lowercase()

    /** Per-host failure bookkeeping. Once a host has had two or more
     * failures without any successful probe in the same session, treat it as
     * down for the rest of the session. */
    private val hostAlive = ConcurrentHashMap.newKeySet<String>()
    private val hostDeadCounts = ConcurrentHashMap<String, AtomicInteger>()

    /** Record a verdict for [url] in the session-local cache + host-dead map.
     * Called after each probe.
     *
     * @param resolution pass along the resolution score (see
     *   [resolutionScore]) so [findBest] can rank a cached ALIVE entry
     *   without re-running a probe. Falls back to 0 for DEAD verdicts.
     */
    private fun recordVerdict(url: String, alive: Boolean, ttfbMs: Long? = null, resolution: Int = 0) {
        // The verdict and its timestamp are both overwritten on every probe, so freshness restarts
        // from this call.
        urlVerdicts[url] = if (alive) Verdict.ALIVE else Verdict.DEAD
        verdictAtMs[url] = android.os.SystemClock.elapsedRealtime()
        if (alive && ttfbMs != null) {
            aliveProbeInfo[url] = ttfbMs to resolution
        } else if (!alive) {
            aliveProbeInfo.remove(url)
        }
        val h = hostOf(url) ?: return
        if (alive) {
            hostAlive.add(h)
        } else {
            // Dead counts never decrease. A single ALIVE verdict for the host overrides them for
            // the rest of the session (see hostMarkedDead).
            hostDeadCounts.computeIfAbsent(h) { AtomicInteger(0) }.incrementAndGet()
        }
    }

    /** Latest cached verdict for [url], or null if it hasn't been probed this
     * session. */
    fun verdictOf(url: String): Verdict? = urlVerdicts[url]

    /** True when [url] has a known DEAD verdict cached this session. */
    fun isKnownDead(url: String): Boolean = urlVerdicts[url] == Verdict.DEAD

    /** Failover-chain rank for a stream URL. Lower = preferred.
     *  - ALIVE (0): the prober observed a 2xx + playable content.
     *  - UNKNOWN (1): not yet probed.
     *  - DEAD (2): a previous probe failed — try last. */
    fun failoverRank(url: String): Int = when (urlVerdicts[url]) {
        // Rank order is ALIVE, then never probed, then DEAD. Dead URLs are kept as a last resort
        // rather than removed.
        null -> 1                       // not probed
        Verdict.ALIVE -> 0
        Verdict.DEAD -> 2
    }

    /** True if the host has at least two DEAD verdicts AND no ALIVE
     * verdict this session. */
    fun hostMarkedDead(url: String): Boolean {
        val h = hostOf(url) ?: return false
        if (hostAlive.contains(h)) return false
        // The first failure never marks a host dead. The second one does, unless some URL on that
        // host has succeeded.
        return (hostDeadCounts[h]?.get() ?: 0) >= 2
    }

    /**
     * Pull a GB figure out of a stream's title, name or filename ("8.5 GB",
     * "700 MB"); falls back to [StreamItem.videoSize] bytes when present.
     */
    internal fun sizeGbOf(stream: StreamItem): Double? {
        val haystack = listOfNotNull(stream.title, stream.name, stream.filename).joinToString(" ")
        val m = Regex("(\\d+(?:\\.\\d+)?)\\s*(GB|MB)", RegexOption.IGNORE_CASE).find(haystack)
        if (m != null) {
            val n = m.groupValues[1].toDoubleOrNull() ?: return null
            val unit = m.groupValues[2]
            // The first number followed by GB or MB wins. "700 MB" gives 700/1024 ≈ 0.68 GB. The
            // byte fallback below uses 1e9, so 1_500_000_000 bytes gives 1.5 GB.
            return if (unit.equals("GB", true)) n else n / 1024.0
        }
        return stream.videoSize?.let { it / 1_000_000_000.0 }
    }

    /** True iff [stream]'s `audioLanguage` matches [preferred]. Returns false
     * when preferred is null/blank — treats "no preferred language" as "no
     * match" so language-tag tie-breaks only fire when the user opted in.
     * Case-insensitive.
     *
     * Maps English language names ("English", "Hindi", "Spanish") to
     * 2-letter codes ("en", "hi", "es") and otherwise compares the first two
     * letters, so a stream tagged "en" still matches a UI string of "English". */
    internal fun languageMatches(stream: StreamItem, preferred: String?): Boolean {
        // A blank or missing preference, or a missing tag, never matches, so the language
        // tie-break is neutral.
        val pref = preferred?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return false
        val tag = stream.audioLanguage?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return false
        if (tag == pref) return true
        val name2code = mapOf(
            "hindi" to "hi", "english" to "en", "urdu" to "ur", "arabic" to "ar",
            "spanish" to "es", "french" to "fr", "german" to "de", "turkish" to "tr",
            "korean" to "ko", "japanese" to "ja", "tamil" to "ta", "telugu" to "te",
            "bengali" to "bn", "punjabi" to "pa", "malayalam" to "ml", "marathi" to "mr",
            "russian" to "ru", "italian" to "it", "portuguese" to "pt", "indonesian" to "id",
            "thai" to "th", "vietnamese" to "vi", "persian" to "fa", "farsi" to "fa",
        )
        // Names missing from the map fall back to their first two letters, as do tags like
        // "en-US". "English" becomes "en" and matches a tag of "en-gb".
        val tag2 = name2code[tag] ?: tag.take(2)
        val pref2 = name2code[pref] ?: pref.take(2)
        return tag2 == pref2
    }

    /**
     * @param maxSizeGb 0 = unlimited (default). When > 0 streams with known
     * sizes over that many GB always lose to streams that fit; if every stream
     * is over the cap, the smallest one wins. Streams whose size we couldn't
     * parse go last.
     * @param explicitQuality raw label like "480p"/"720p"/"1080p"/"2160p" — when
     * non-null, only streams at that quality get considered; if none exist we
     * fall back to the normal probe pass so the user still gets a playable
     * stream rather than a dead-end error.
     * @param preferredLanguage audio language used as a tie-break between
     * streams of the same resolution.
     */
    suspend fun findBest(
        streams: List<StreamItem>,
        isTv: Boolean = false,
        qualityCap: String? = null,
        maxSizeGb: Int = 0,
        explicitQuality: String? = null,
        preferredLanguage: String? = null,
    ): StreamItem? = withContext(Dispatchers.IO) {
        if (streams.isEmpty()) return@withContext null

        // Explicit quality: keep only matching streams, unless none match.
        val byQuality = explicitQuality?.let { q ->
            val wanted = qualityRank(q)
            // ifEmpty(null) lets the elvis fall back to the full list. An unrecognised label has
            // rank 0 and keeps only streams whose resolution is unknown.
            streams.filter { qualityRank(it) == wanted }.ifEmpty { null }
        } ?: streams

        // Quality cap: drop anything above the cap unless that empties the list.
        val capped = if (qualityCap != null && qualityRank(qualityCap) > 0) {
            val cap = qualityRank(qualityCap)
            byQuality.filter { qualityRank(it) <= cap }.ifEmpty { byQuality }
        } else byQuality

        // Fits size cap → over cap (smallest first) → unknown size; then
        // resolution, preferred language and first-byte latency.
        val ranking = compareBy<Probe> { p ->
            val size = sizeGbOf(p.stream)
            // With maxSizeGb = 4, a 3 GB stream goes to bucket 0, a 6 GB stream to bucket 1, and
            // an unparsed size to bucket 2. When maxSizeGb <= 0, every stream shares bucket 0.
            when {
                maxSizeGb <= 0 -> 0
                size == null -> 2
                size <= maxSizeGb -> 0
                else -> 1
            }
        }
            .thenBy { p -> sizeGbOf(p.stream)?.takeIf { maxSizeGb > 0 && it > maxSizeGb } ?: 0.0 }
            .thenByDescending { it.resolution }
            .thenByDescending { languageMatches(it.stream, preferredLanguage) }
            .thenBy { it.ttfbMs }

        fun probeAll(items: List<StreamItem>, connectMs: Int, readMs: Int, overallMs: Long): List<ProbeOutcome> {
            if (items.isEmpty()) return emptyList()
            // The empty check above is required because newFixedThreadPool throws on zero threads.
            val pool = Executors.newFixedThreadPool(minOf(MAX_PARALLEL, items.size))
            val completion = ExecutorCompletionService<ProbeOutcome>(pool)
            return try {
                items.forEach { s ->
                    completion.submit {
                        try {
                            probeDetailed(s, isTv, connectMs, readMs)
                        } catch (_: Throwable) {
                            // Any throwable becomes a plain failure rather than a timeout, so the
                            // stream is never retried or kept.
                            ProbeOutcome(s, null, false)
                        }
                    }
                }
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(overallMs)
                val collected = ArrayList<ProbeOutcome>()
                while (collected.size < items.size) {
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0L) break
                    collected.add((completion.poll(remaining, TimeUnit.NANOSECONDS) ?: break).get())
                }
                collected
            } finally {
                // This interrupts probes still running after the deadline. Their outcomes are
                // never collected, but a probe that finishes anyway still records its verdict.
                pool.shutdownNow()
            }
        }

        // Reuse fresh verdicts: fresh ALIVE entries are ranked from the cache,
        // fresh DEAD ones are skipped.
        val now = SystemClock.elapsedRealtime()
        // A URL counts as fresh when it was probed less than 10 min ago, whatever its verdict.
        fun isFresh(url: String) = verdictAtMs[url]?.let { now - it < VERDICT_REUSE_MS } == true
        val cached = capped.mapNotNull { s ->
            val info = aliveProbeInfo[s.url]
            if (info != null && isFresh(s.url) && urlVerdicts[s.url] == Verdict.ALIVE) {
                Probe(s, info.first, info.second)
            } else null
        }
        // Fresh URLs, ALIVE or DEAD, are never re-probed. The cap applies after filtering, so
        // candidates beyond the first 12 are not probed at all.
        val toProbe = capped
            .filter { !isFresh(it.url) && !hostMarkedDead(it.url) }
            .take(MAX_PROBES)

        val firstPass = probeAll(toProbe, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, OVERALL_TIMEOUT_MS)
        val alive = cached + firstPass.mapNotNull { it.probe }
        // Cached ALIVE entries compete with new probes on equal terms, using their stored TTFB.
        if (alive.isNotEmpty()) return@withContext alive.sortedWith(ranking).first().stream

        // Nothing answered: retry a few timed-out candidates with longer timeouts.
        val retry = firstPass.filter { it.timedOut }.map { it.stream }.take(SECOND_CHANCE_MAX)
        val secondPass = probeAll(retry, SECOND_CHANCE_CONNECT_MS, SECOND_CHANCE_READ_MS, SECOND_CHANCE_OVERALL_MS)
        // Returns null when neither pass found a playable stream.
        secondPass.mapNotNull { it.probe }.sortedWith(ranking).firstOrNull()?.stream
    }

    /**
     * Result of probing a single stream. [timedOut] is true when the probe
     * found nothing and an I/O call was interrupted (e.g. a timeout), as
     * opposed to the connection / parse step actually failing.
     */
    internal data class ProbeOutcome(
        val stream: StreamItem,
        val probe: Probe?,
        val timedOut: Boolean
    )

    /** Probe a single stream with the first-pass timeouts. Returns null if
     * it isn't playable. */
    internal fun probeOne(stream: StreamItem, isTv: Boolean): Probe? =
        probeDetailed(stream, isTv, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS).probe

    /** Core probe — HEAD, then ranged GET, with the given timeouts. Records
     * the verdict for the stream's URL unless the probe only timed out. */
    internal fun probeDetailed(stream: StreamItem, isTv: Boolean, connectMs: Int, readMs: Int): ProbeOutcome {
        var sawTimeout = false
        // SocketTimeoutException extends InterruptedIOException, and OkHttp's call timeout also
        // surfaces as one. So connect, read and whole-call timeouts all count as timeouts here,
        // while other exceptions count as real failures.
        val onError: (Exception) -> Unit = { e -> if (e is InterruptedIOException) sawTimeout = true }
        val headers = PlaybackHeaders.buildPlaybackHeaders(stream.headers, isTv = isTv)
        // The per-call timeouts apply only to this derived client, so the shared client keeps its
        // own settings.
        val client = PlaybackHttp.client(stream.url).newBuilder()
            .connectTimeout(connectMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout((connectMs + readMs).toLong(), TimeUnit.MILLISECONDS)
            .build()

        // HEAD is cheap and reliable on most CDNs — try it first.
        var alive = headResult(client, stream, headers, onError)
        // A HEAD answer with a 2xx status but a non-media Content-Type (verdict false) still falls
        // through to the ranged GET. Its timing is discarded.
        var ttfb: Long? = if (alive != null && alive.second) alive.first else null
        if (ttfb == null) {
            // Fall back to a small ranged GET; some CDNs reject HEAD.
            ttfb = rangedGetTtfb(client, stream, headers, onError)
        }
        val isAlive = ttfb != null
        if (isAlive || !sawTimeout) recordVerdict(stream.url, isAlive, ttfb, resolutionScore(stream))
        return ProbeOutcome(
            stream = stream,
            probe = ttfb?.let { Probe(stream, it, resolutionScore(stream)) },
            timedOut = sawTimeout && ttfb == null
        )
    }

    /**
     * Cheap HEAD probe. Returns `(ttfb, verdict)` where `verdict=true` means the
     * URL answered 2xx AND its Content-Type is a playable media stream. Returns
     * null on a non-2xx answer or if the request itself failed.
     *
     * The Content-Type check keeps HTML pages and the like from passing as
     * playable streams.
     */
    private fun headResult(
        client: OkHttpClient,
        stream: StreamItem,
        headers: Map<String, String>,
        onError: (Exception) -> Unit = {}
    ): Pair<Long, Boolean>? {
        return try {
            val start = android.os.SystemClock.elapsedRealtime()
            val builder = Request.Builder().url(stream.url)
            for ((k, v) in headers) builder.header(k, v)
            client.newCall(builder.head().build()).execute().use { r ->
                if (!r.isSuccessful && r.code != 206) return null
                // Parameters are stripped, so "video/mp4; codecs=avc1" becomes "video/mp4". A
                // missing header becomes "" and matches nothing.
                val ct = r.header("Content-Type").orEmpty().substringBefore(';').lowercase()
                // Playable Content-Types we accept. Anything else (including
                // application/octet-stream) is left to the ranged GET to decide.
                val accept = ct.startsWith("video/") ||
                    ct.startsWith("audio/") ||
                    ct in setOf("application/vnd.apple.mpegurl", "application/x-mpegurl",
                        "application/dash+xml")
                val ttfb = android.os.SystemClock.elapsedRealtime() - start
                return ttfb to accept
            }
        } catch (e: Exception) {
            onError(e)
            null
        }
    }

    /**
     * Tiny ranged GET: returns the request-to-first-bytes latency, or null on
     * any failure. Non-2xx responses and bodies that look like HTML or JSON
     * are rejected so error pages are skipped even when served with a 2xx.
     */
    private fun rangedGetTtfb(
        client: OkHttpClient,
        stream: StreamItem,
        headers: Map<String, String>,
        onError: (Exception) -> Unit = {}
    ): Long? {
        return try {
            val start = android.os.SystemClock.elapsedRealtime()
            val builder = Request.Builder().url(stream.url)
            for ((k, v) in headers) builder.header(k, v)
            // The server may ignore Range and answer 200 with the full body. Only the first read
            // is consumed before use() closes the response.
            builder.header("Range", "bytes=0-1023")
            client.newCall(builder.get().build()).execute().use { r ->
                if (!r.isSuccessful && r.code != 206) return null
                // Read a tiny amount so the timer reflects real first-byte.
                val buf = ByteArray(256)
                // A single read may return fewer than 256 bytes. A missing body gives -1, and any
                // empty read is treated as not playable.
                val n = r.body?.byteStream()?.read(buf) ?: -1
                if (n <= 0) return null
                // Reject bodies that look like an HTML or JSON page instead of media.
                val head = String(buf, 0, n, Charsets.ISO_8859_1).trimStart().lowercase()
                val ct = r.header("Content-Type").orEmpty().substringBefore(';').lowercase()
                if (head.startsWith("<!doctype html") || head.startsWith("<html") ||
                    head.startsWith("{")) return null
                val ctOk = ct.startsWith("video/") || ct.startsWith("audio/") ||
                    ct in setOf("application/vnd.apple.mpegurl", "application/x-mpegurl",
                        "application/dash+xml") ||
                    ct == "application/octet-stream" ||
                    head.startsWith("#extm3u")
                // Measured after the first body read, so this covers headers plus first bytes. It
                // is longer than the HEAD timing.
                val ttfb = android.os.SystemClock.elapsedRealtime() - start
                return if (ctOk) ttfb else null
            }
        } catch (e: Exception) {
            onError(e)
            null
        }
    }

    data class Probe(val stream: StreamItem, val ttfbMs: Long, val resolution: Int)

    /** Resolution score from label — 2160/4k=4, 1080=3, 720=2, 480=1, else 0. */
    internal fun resolutionScore(stream: StreamItem): Int {
        /**
         * The filename is not searched. 2160/4k is tested first, so a label containing both "2160"
         * and "1080" scores 4. Matches are plain substrings.
         */
        val haystack = ((stream.title ?: "") + " " + (stream.name ?: "")).lowercase()
        return when {
            "2160" in haystack || "4k" in haystack -> 4
            "1080" in haystack -> 3
            "720" in haystack -> 2
            "480" in haystack -> 1
            else -> 0
        }
    }

    /**
     * Resolution rank for a stream item, read from its title and name —
     * 2160/4k=4, 1080=3, 720=2, 480=1, otherwise 0.
     */
    fun qualityRank(stream: StreamItem): Int = resolutionScore(stream)

    /**
     * Resolution rank for a raw user-picked label like "480p". Mirrors the
     * [qualityRank] for [StreamItem] so the same comparison code can be used
     * for both the cap and the explicit-quality filter.
     */
    fun qualityRank(label: String): Int = when (label.trim().lowercase()) {
        "480p" -> 1
        "720p" -> 2
        "1080p" -> 3
        "2160p", "4k", "uhd" -> 4
        else -> 0
    }

    /**
     * Probe [streams] and return them re-ordered so the known-good URLs come
     * first (best resolution → fastest first byte for ties).
     *
     * Behaviour:
     *  - Probes run on [Dispatchers.IO] in a bounded [MAX_PARALLEL]-wide pool;
     *    results are collected until [deadlineMs] passes.
     *  - Items whose probe TIMED OUT (rather than truly failing) are still
     *    kept, after the ranked successes in their original order.
     *  - Truly-failed probes, and probes still unanswered at the deadline,
     *    are dropped.
     */
    suspend fun rankByProbe(
        streams: List<StreamItem>,
        isTv: Boolean = false,
        deadlineMs: Long = 6_000L,
    ): List<StreamItem> = withContext(Dispatchers.IO) {
        val pool = Executors.newFixedThreadPool(MAX_PARALLEL)
        val executor = ExecutorCompletionService<ProbeOutcome>(pool)
        try {
            val total = streams.size
            streams.forEach { s ->
                executor.submit {
                    try {
                        probeDetailed(s, isTv, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
                    } catch (_: Throwable) {
                        // A throwable here counts as a real failure, so the stream is dropped, not
                        // kept as timed out.
                        ProbeOutcome(s, null, false)
                    }
                }
            }
            var collected = 0
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMs)

            val successful = ArrayList<ProbeOutcome>()
            val timedOut = ArrayList<StreamItem>()
            // Outcomes that arrive after the deadline are dropped, even timeouts, because poll
            // returns null and the loop exits.
            while (collected < total) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) break
                val next = executor.poll(
                    remaining,
                    TimeUnit.NANOSECONDS
                )?.get() ?: break
                when {
                    next.probe != null -> successful.add(next)
                    next.timedOut -> timedOut.add(next.stream)
                    // truly failed (not a timeout) — drop.
                }
                collected++
            }
            // Kept = successful probes ranked by resolution, plus timeouts that
            // still have a chance (we keep their original order after the
            // ranked successes).
            val ranked = successful
                .sortedWith(compareByDescending<ProbeOutcome> {
                    // The null fallbacks never apply, because only outcomes with a probe are added
                    // to successful.
                    it.probe?.resolution ?: 0
                }.thenBy {
                    it.probe?.ttfbMs ?: Long.MAX_VALUE
                })
                .map { it.stream }
            // The first occurrence wins, so a URL that succeeded beats a timed-out duplicate.
            // Duplicate successes keep their best-ranked copy.
            (ranked + timedOut).distinctBy { it.url }
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Probes up to 12 of the HTTP(S) streams and returns them ordered by
     * Time-To-First-Byte, followed by the remaining streams in their original order.
     * Probing is capped to [deadlineMs]; on timeout only the probes that finished are ranked.
     */
    internal suspend fun rankByTtfb(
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
        val collected = mutableListOf<Probe>()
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
}
