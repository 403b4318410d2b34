package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class StreamRepository(internal val db: AppDatabase) {

    // --- Library artwork backfill ----------------------------------------------------------------------

    /** Set of library keys missing posters as of the last successful backfill. */
    @Volatile
    private var libraryArtworkBackfillFingerprint: Set<String>? = null

    /** Metadata looked up by the backfill, keyed by "type|metaId"; misses are stored with a blank id. */
    private val libraryArtworkCache = ConcurrentHashMap<String, MetaDetail>()

    /** Run the backfill only when the set of items missing a poster differs from the one
     *  recorded after the last successful run. */
    suspend fun backfillLibraryArtworkOnce() {
        val keys = missingLibraryPosterKeys()
        // The fingerprint starts null, so the first call always runs. Afterwards a run happens
        // only when the set of items missing a poster has changed since the last successful run.
        if (keys == libraryArtworkBackfillFingerprint) return
        // The fingerprint is recorded only on success, so a failed run is retried on the next call
        // even if the set is unchanged.
        if (runCatching { backfillLibraryArtwork() }.isSuccess) {
            libraryArtworkBackfillFingerprint = keys
        }
    }

    /** Scans library, favorite, status, and list items with no saved poster and tries once to
     *  salvage a real one from metadata. Returns how many were updated. */
    suspend fun backfillLibraryArtwork(): Int = withContext(Dispatchers.IO) {
        class ArtworkJob(
            val type: String,
            val metaId: String,
            val currentPoster: String?,
            val currentLogo: String?,
            val save: suspend (poster: String, logo: String?) -> Unit,
        )

        /** Memoized metadata lookup bounded to 10s. Successes and misses (null) are both cached. */
        suspend fun metaFor(type: String, metaId: String): MetaDetail? {
            val cacheKey = "$type|$metaId"
            /**
             * A cached entry with a blank id marks an earlier miss. It returns null without
             * repeating the lookup.
             */
            libraryArtworkCache[cacheKey]?.let { return it.takeIf { m -> m.id.isNotBlank() } }
            val meta = withTimeoutOrNull(10_000) { metaForMeta(type, metaId) }
            /**
             * Timeouts are cached as misses too, so a slow title is not looked up again while this
             * repository lives.
             */
            libraryArtworkCache[cacheKey] = meta ?: MetaDetail(id = "", type = type, name = "")
            return meta
        }

        val jobs = mutableListOf<ArtworkJob>()
        for (item in db.watchlistDao().getAll()) {
            // Only items with a null or blank poster become jobs. Saved posters are never
            // overwritten.
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                watchlistArtwork(db, item, poster, logo)
            }
        }
        for (item in db.favoriteDao().getAll()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                favoriteArtwork(db, item, poster, logo)
            }
        }
        for (item in db.titleStatusDao().getAll()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                titleStatusArtwork(db, item, poster, logo)
            }
        }
        for (item in db.customListDao().getAllItems()) {
            if (!item.poster.isNullOrBlank()) continue
            jobs += ArtworkJob(item.type, item.metaId, item.poster, item.logo) { poster, logo ->
                customListArtwork(db, item, poster, logo)
            }
        }
        if (jobs.isEmpty()) return@withContext 0
        // Cap how many metadata lookups run at once.
        val gate = Semaphore(artworkBackfillConcurrency)
        // Jobs run concurrently on the IO dispatcher, so the count needs an atomic counter.
        val updated = AtomicInteger(0)
        // This waits for every launched job, so the count is read only after all have finished. A
        // failing save cancels the remaining jobs.
        coroutineScope {
            for (job in jobs) {
                launch {
                    gate.withPermit {
                        // Items with no metadata or a blank poster are skipped and not counted.
                        val meta = metaFor(job.type, job.metaId) ?: return@withPermit
                        val poster = meta.poster?.takeIf { it.isNotBlank() } ?: return@withPermit
                        val persistedLogo = job.currentLogo?.takeIf { it.isNotBlank() }
                        // The logo comes from the first non-blank source: TMDB, then the
                        // episode-screen logo, then the saved logo, and finally the metadata logo
                        // as is.
                        val logo = tmdbLogoFor(job.type, meta)?.takeIf { it.isNotBlank() }
                            ?: neEpisodeScreenLogoFor(job.type, job.metaId, meta)?.takeIf { it.isNotBlank() }
                            ?: persistedLogo
                            ?: meta.logo
                        job.save(poster, logo)
                        updated.incrementAndGet()
                    }
                }
            }
        }
        updated.get()
    }

    /** Optional hook to react to watchlist changes. */
    @Volatile
    var onWatchlistChanged: (() -> Unit)? = null
    fun observeWatchlistItem(key: String) = db.watchlistDao().observeByKey(key)

    companion object {
        // Maximum number of metadata lookups the artwork backfill runs at once.
        private const val artworkBackfillConcurrency = 4
    }
}
