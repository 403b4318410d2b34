package com.zenmelix.app.data.notifications

import android.content.Context
import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StremioApi
import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.MIGRATION_1_2
import com.zenmelix.app.data.db.MIGRATION_2_3
import com.zenmelix.app.data.db.MIGRATION_3_4
import com.zenmelix.app.data.db.MIGRATION_4_5
import com.zenmelix.app.data.db.MIGRATION_5_6
import com.zenmelix.app.data.db.MIGRATION_6_7
import com.zenmelix.app.data.db.MIGRATION_7_8
import com.zenmelix.app.data.db.MIGRATION_8_9
import com.zenmelix.app.data.db.MIGRATION_9_10
import com.zenmelix.app.data.db.MIGRATION_10_11
import com.zenmelix.app.data.db.MIGRATION_11_12
import com.zenmelix.app.data.db.MIGRATION_12_13
import com.zenmelix.app.data.db.MIGRATION_13_14
import com.zenmelix.app.data.db.MIGRATION_14_15
import com.zenmelix.app.data.db.MIGRATION_15_16
import com.zenmelix.app.data.db.MIGRATION_16_17
import com.zenmelix.app.data.db.MIGRATION_17_18
import com.zenmelix.app.data.db.MIGRATION_18_19
import java.time.LocalDate

/**
 * A background worker that posts a local notification when a followed (watchlisted) movie's
 * release date passes — i.e. it has just come out, so you can start watching.
 *
 * Only the followed movies are taken, and each one's *detail* is fetched, since that detail
 * carries the release date we key off.
 *
 * "Released" means the movie was in the future when first seen and its date is now on or
 * before today (see [MovieReleaseTracker]).
 */
class MovieReleaseWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val store = SettingsStore(context)
        if (!store.movieNotifications) {
            MovieNotifications.cancel(context)
            return Result.success()
        }

        val dbFile = context.getDatabasePath(DB_NAME)
        // Room would create an empty database here, so with no file yet there is nothing followed
        // to check and the run ends early.
        if (!dbFile.exists()) return Result.success()
        // A failed open or migration ends as success, so WorkManager does not retry; the next
        // scheduled run tries again.
        val db = runCatching {
            Room.databaseBuilder(context, AppDatabase::class.java, DB_NAME)
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3,
                    MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7,
                    MIGRATION_7_8, MIGRATION_8_9,
                    MIGRATION_9_10, MIGRATION_10_11,
                    MIGRATION_11_12, MIGRATION_12_13,
                    MIGRATION_13_14, MIGRATION_14_15,
                    MIGRATION_15_16, MIGRATION_16_17,
                    MIGRATION_17_18, MIGRATION_18_19,
                )
                .build()
        }.getOrNull() ?: return Result.success()

        // Kept outside the try so the finally block can shut down a repository that was built
        // before a later step threw.
        var repo: StreamRepository? = null
        try {
            val tracker = MovieReleaseTracker(context)
            val streamRepo = StreamRepository(db, StremioApi(), store).also { repo = it }
            val today = runCatching { LocalDate.now() }.getOrNull() ?: return Result.success()
            val installed = runCatching { db.addonDao().getAll() }.getOrElse { emptyList() }
                .associateBy { it.id }
            // Only movies.
            val followed = runCatching { streamRepo.followedMovies() }.getOrNull() ?: return Result.success()
            // Built from the full followed list, so a movie whose fetch fails below is still
            // passed to prune.
            val currentIds = followed.mapTo(mutableSetOf()) { it.metaId }

            for (movie in followed) {
                runCatching {
                    // Find the movie's detail to reach its release date, via the addon it was
                    // saved from when that addon is still installed.
                    val host = movie.addonId.takeIf { it.isNotBlank() }?.let { installed[it]?.baseUrl }
                    // The host is null when the saved addon id is blank or that addon is no longer
                    // installed.
                    val meta = streamRepo.getMetaFromAny(host, "movie", movie.metaId) ?: return@runCatching
                    val released = releaseDateOf(meta) ?: return@runCatching // no date → nothing to announce yet

                    if (tracker.baseline(movie.metaId) == null) {
                        // First time we've seen this movie: record the baseline. If it's already
                        // out, pre-mark it so we don't announce something released before we noticed.
                        val isFuture = released.isAfter(today)
                        tracker.recordBaseline(movie.metaId, released.toString(), isFuture)
                        if (!isFuture) tracker.markNotified(movie.metaId)
                        return@runCatching
                    }
                    if (tracker.wasNotified(movie.metaId)) return@runCatching
                    // Just released: it was announced for the FUTURE and its date is now today
                    // or earlier. A movie that was already out at baseline never "just releases".
                    val wasFuture = tracker.wasFutureAtBaseline(movie.metaId)
                    // "Not after today" also covers a release date that moved earlier, as long as
                    // the movie was future at baseline.
                    if (wasFuture && !released.isAfter(today)) {
                        val title = movie.name.ifBlank { meta.name }
                        MovieNotifications.postMovieReleased(context, movie.addonId, movie.metaId, title)
                        // Marked only after posting, so if posting throws the movie stays unmarked
                        // and is tried again next run.
                        tracker.markNotified(movie.metaId)
                    }
                }
                // Non-fatal: one movie's network/parse error shouldn't stop the rest.
            }
            // Reached even when some fetches failed, because each movie's errors stay inside its
            // own runCatching.
            tracker.prune(currentIds)
            return Result.success()
        } finally {
            // Non-fatal cleanup: shutdown/close can throw, and an escaping throw fails the worker.
            runCatching { repo?.shutdown() }
            runCatching { db.close() }
        }
    }

    /** The movie's release date → its releaseInfo date, else the first video's released date, else null. */
    private fun releaseDateOf(meta: MetaDetail): LocalDate? =
        parseDate(meta.releaseInfo) ?: parseDate(meta.videos.firstOrNull()?.released)

    /** Parse the leading "YYYY-MM-DD" of a date string into a LocalDate; null if shorter or invalid. */
    private fun parseDate(raw: String?): LocalDate? {
        val s = raw?.trim() ?: return null
        // Shorter strings are rejected before substring, which would otherwise throw.
        if (s.length < 10) return null
        // Only the first ten characters are parsed, so a full timestamp like
        // "YYYY-MM-DDThh:mm:ssZ" yields its date part.
        return runCatching { LocalDate.parse(s.substring(0, 10)) }.getOrNull()
    }

    companion object {
        private const val DB_NAME = "pulse-stream.db"
    }
}
