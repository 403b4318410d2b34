package com.zenmelix.app.data

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.debrid.DebridService
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun collectStreamResults(
    scope: CoroutineScope,
    addons: List<InstalledAddon>,
    debridService: DebridService,
    preferredAddonId: String?,
    mutex: Mutex,
    applyResolved: suspend (
        StreamItem, String?, String, String
    ) -> Unit,
    accStreams: MutableList<StreamItem>,
    resolutionStarted: MutableSet<String>,
    repository: StreamRepository,
    timedOutAtStart: Set<String>,
    timedOutNow: MutableSet<String>,
    type: String,
    videoId: String,
    seenStreams: LinkedHashSet<String>,
    preserveHeaderVariants: Boolean,
    seenSubs: LinkedHashSet<String>,
    accSubs: MutableList<Subtitle>,
    flowScope: ProducerScope<StreamResult>,
    starredIds: Set<String>,
) {
    // Cap parallel addon fetches at 4 in flight.
    val semaphore = Semaphore(4)
    // Preferred addon goes first, then starred ones.
    val sorted = addons.sortedWith(
        compareByDescending<InstalledAddon> { it.id == preferredAddonId }
            .thenByDescending { it.starred }
    )
    // Addon jobs, handed to the debrid resolver so it can await them.
    val addonJobs = mutableListOf<Job>()

    // Start the debrid-resolution job before the addon jobs are launched.
    if (debridService.isActive()) {
        scope.launch {
            resolveDebridStreams(
                mutex, debridService, applyResolved,
                addonJobs, accStreams, resolutionStarted
            )
        }
    }

    // Fire each addon fetch concurrently, bounded to 4 in-flight via semaphore.
    sorted.forEach { addon ->
        addonJobs += scope.launch {
            // The permit is held for the whole fetch, so a fifth addon waits until one of the
            // first four finishes or times out.
            semaphore.withPermit {
                // The clock starts after the permit is granted, so the logged duration leaves out
                // time spent queued.
                val start = System.nanoTime()
                // Records how the fetch ended, to tell real timeouts from other failures.
                var thrown: Throwable? = null
                var streamStarted = false
                var streamFinished = false
                try {
                  // Per-addon time budget, based on whether it had timed out before.
                  val budget = repository.streamBudgetMs(addon, timedOutAtStart)
                  // A timeout can surface in either catch; both store it in thrown, so it is
                  // classified the same way.
                  withTimeout(budget) {
                    try {
                    repository.streamsFlow(addon, type, videoId).collect { page ->
                        if (page is StreamPage.Started) {
                            streamStarted = true
                            return@collect
                        }
                        // Terminal Done event reached.
                        streamFinished = true
                        // Skip blocked addons before touching shared state.
                        if (!repository.isAddonEnabled(addon.id)) return@collect
                        // The lock makes the dedup, append, sort and send one step, so parallel
                        // addons never emit interleaved or partial lists.
                        mutex.withLock {
                            // Streams: clean + rerank each batch as it lands.
                            val fresh = page.streams.filter {
                                // add returns false for a key already seen, so only the first copy
                                // across all addons is kept.
                                seenStreams.add(streamDedupKey(it, preserveHeaderVariants))
                            }
                            if (fresh.isNotEmpty()) {
                                accStreams += cleanStreams(fresh)
                                // The whole accumulated list is re-sorted on each batch, so
                                // earlier streams can move when better ones arrive.
                                val ordered = accStreams.sortedWith(
                                    streamRankComparator(
                                        addon.priorityValue, starredIds, preferredAddonId
                                    )
                                )
                                flowScope.send(StreamResult.Streams(ordered))
                            }
                            // Subtitles independently.
                            val freshSubs = page.subtitles.filter {
                                // Subtitles are deduplicated on language plus URL, so the same URL
                                // in two languages stays.
                                seenSubs.add("${it.lang}|${it.url}")
                            }
                            if (freshSubs.isNotEmpty()) {
                                accSubs += freshSubs
                                flowScope.send(
                                    StreamResult.SubtitlesUpdate(
                                        accSubs.sortedBy { it.lang }
                                    )
                                )
                            }
                        }
                    }
                    } catch (t: Throwable) {
                        thrown = t
                    }
                }
                } catch (ce: TimeoutCancellationException) {
                    thrown = ce
                }
                // The addon counts as timed out on:
                //   • a timeout of the budget or an InterruptedIOException,
                //   • a failure caused by a SocketTimeoutException,
                //   • a stream that started but never finished.
                // Any other failure leaves it unflagged.
                val timedOut = when (thrown) {
                    is TimeoutCancellationException,
                    is InterruptedIOException -> true
                    else -> thrown?.cause is java.net.SocketTimeoutException ||
                            (streamStarted && !streamFinished)
                }
                if (timedOut) {
                    timedOutNow += addon.id
                    // Record the timeout in the diagnostics log.
                    val host = addon.baseUrl.toHttpUrlOrNull()?.host ?: "unknown"
                    SourceDiagnostics.record(
                        host,
                        "timed_out",
                        (System.nanoTime() - start) / 1_000_000
                    )
                }
            }
        }
    }
}
