/*
 * Backfills missing poster and logo artwork concurrently: launchAll starts one coroutine per job
 * and returns without waiting for them. The shared semaphore caps how many run at once, and each
 * successful write increments the shared filled counter.
 */
package com.zenmelix.app.data

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class BackfillArtworkLauncher(
    private val jobs: List<ArtworkJob>,
    private val semaphore: Semaphore,
    private val filled: AtomicInteger,
    private val repository: StreamRepository,
) {
    fun launchAll(scope: CoroutineScope) {
        jobs.forEach { job -> scope.launch { semaphore.withPermit { launchOne(job) } } }
    }

    // Only blank artwork is filled from the fetched metadata; existing values are kept.
    private suspend fun launchOne(job: ArtworkJob) {
        val meta = MetaLookup(repository, job.type, job.metaId)() ?: return
        val poster = if (job.poster.isNullOrBlank()) meta.poster else job.poster
        val logo = if (job.logo.isNullOrBlank()) meta.logo else job.logo
        // A field counts as changed only if it ends non-blank and differs, so a blank poster with
        // no fetched poster writes nothing.
        val posterChanged = !poster.isNullOrBlank() && poster != job.poster
        val logoChanged = !logo.isNullOrBlank() && logo != job.logo
        if (!posterChanged && !logoChanged) return
        job.write(if (posterChanged) poster else job.poster, if (logoChanged) logo else job.logo)
        filled.incrementAndGet()
    }
}
