package com.zenmelix.app.data.notifications

import android.content.Context
import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StremioApi
import com.zenmelix.app.data.Video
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
 * Background job that watches the user's series and posts a notification when
 * a new episode airs.
 *
 * It opens its own Room + API, walks the followed series, fetches each one's
 * metadata, and compares the newest released episode against what was seen
 * last time. A series seen for the first time just records a baseline — no
 * backfill notifications for years of history.
 */
class EpisodeCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val store = SettingsStore(context)
        // Feature switched off since the job was enqueued — make sure it's gone.
        if (!store.episodeNotifications) {
            EpisodeNotifications.cancel(context)
            return Result.success()
        }

        // Only open the database if it already exists; this worker never
        // creates it. Opening is wrapped in runCatching so a failure still
        // returns Result.success() instead of failing the job.
        if (!context.getDatabasePath(DB_NAME).exists()) return Result.success()
        val db = runCatching {
            Room.databaseBuilder(context, AppDatabase::class.java, DB_NAME)
                // This worker opens a second Room instance over the same
                // SQLite file, so it must carry every migration too.
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                )
                .build()
        }.getOrNull() ?: return Result.success()
        // The repository is held outside the try so finally can shut it down. It stays null if
        // construction threw.
        var repository: StreamRepository? = null
        try {
            val tracker = EpisodeTracker(context)
            val notifyStore = EpisodeNotifyStore(context)
            val repo = StreamRepository(db, StremioApi(), store).also {
                repository = it
            }
            // If the DAO call fails, this falls back to an empty map, so every lookup by addon id
            // yields null.
            val meta = runCatching { db.addonDao().getAll() }
                .getOrDefault(emptyList())
                .filter { it.enabled && "meta" in it.resourceSet }
                .associateBy { it.id }
            val followed = (runCatching { repo.followedSeries() }.getOrNull() ?: return Result.success())
                .associateBy { it.metaId }.toMutableMap()
            // Subscriptions not already followed get a blank addonId. putIfAbsent keeps the
            // followed entry, and its addonId, when both exist.
            notifyStore.subscribed().forEach { (metaId, name) ->
                followed.putIfAbsent(metaId, StreamRepository.FollowedSeries(metaId, "", name ?: ""))
            }
            // Only an explicit false opts a series out. Series with no recorded choice (null) are
            // checked like opted-in ones.
            val candidates = followed.values.filter { notifyStore.explicitChoice(it.metaId) != false }
            if (candidates.isEmpty()) {
                // The empty set keeps this path consistent with the main loop, where prune
                // receives every candidate key.
                tracker.prune(emptySet())
                return Result.success()
            }
            val seen = LinkedHashSet<String>()
            for (item in candidates) {
                // The key is recorded before the fetch, so a series whose fetch or parse fails
                // still reaches prune(seen) and keeps its baseline.
                seen += EpisodeTracker.key(item.addonId, item.metaId)
                // A failure on one series must not stop the rest of the run.
                runCatching {
                    // A blank addonId, or an addon that is disabled or lacks "meta", leaves source
                    // null.
                    val source = item.addonId
                        .takeIf { it.isNotBlank() }
                        ?.let { meta[it]?.baseUrl }
                    val detail = repo.getMetaFromAny(source, "series", item.metaId, true)
                        ?: return@runCatching
                    // With no released episode there is nothing to compare, and the tracker is
                    // left untouched.
                    val (season, episode) = newestReleased(detail.videos) ?: return@runCatching
                    val last = tracker.lastKnown(item.addonId, item.metaId)
                    if (last == null) {
                        // First sight: baseline only, no notification.
                        tracker.update(item.addonId, item.metaId, season, episode)
                        return@runCatching
                    }
                    // Season is compared first, then episode: (2,1) is newer than (1,10), and an
                    // equal pair is not newer.
                    if (!isNewer(season, episode, last.first, last.second)) {
                        return@runCatching
                    }
                    val video = detail.videos.firstOrNull { it.season == season && it.episode == episode }
                    // A subscription added with a null name carries "", so the notification falls
                    // back to the fetched series name.
                    EpisodeNotifications.postNewEpisode(
                        context, item.addonId, item.metaId, item.name.ifBlank { detail.name },
                        season, episode, video?.title?.takeIf { it.isNotBlank() },
                    )
                    // The baseline moves only after the post succeeds. If posting throws,
                    // runCatching skips this update and the same episode is tried again next run.
                    tracker.update(item.addonId, item.metaId, season, episode)
                }
            }
            tracker.prune(seen)
        } finally {
            // Close both the repository's client and the Room handle on
            // every exit path, including exceptions.
            runCatching { repository?.shutdown() }
            runCatching { db.close() }
        }
        return Result.success()
    }

    private enum class DateVerdict { RELEASED, FUTURE, UNKNOWN }

    /** The highest (season, episode) that has already been released. When
     *  the clock can't be read, falls back to the highest listed episode. */
    private fun newestReleased(videos: List<Video>): Pair<Int, Int>? {
        val today = runCatching { LocalDate.now() }.getOrNull() ?: return videos
            .maxWithOrNull(compareBy({ it.season }, { it.episode }))
            ?.let { it.season to it.episode }
        return videos
            .filter { dateVerdict(it.released, today) == DateVerdict.RELEASED }
            .maxWithOrNull(compareBy({ it.season }, { it.episode }))
            ?.let { it.season to it.episode }
    }

    /** Whether an episode has aired, judged from its release text. */
    private fun dateVerdict(raw: String?, today: LocalDate): DateVerdict {
        // Missing dates count as released. Present-but-garbage dates are
        // unknown.
        val text = raw ?: return DateVerdict.RELEASED
        if (text.isBlank()) return DateVerdict.RELEASED
        val date = parseDatePrefix(text)
        // A date equal to today counts as released.
        if (date != null) return when {
            date.isAfter(today) -> DateVerdict.FUTURE
            else -> DateVerdict.RELEASED
        }
        // Fall back to a bare year anywhere in the text; the current year
        // stays unknown.
        val year = Regex("(?:19|20)\\d{2}").find(text)?.value?.toIntOrNull() ?: return DateVerdict.UNKNOWN
        // The regex only matches 1900–2099. A year equal to today's is ambiguous without month and
        // day, so it stays UNKNOWN and is excluded.
        return when {
            year > today.year -> DateVerdict.FUTURE
            year < today.year -> DateVerdict.RELEASED
            else -> DateVerdict.UNKNOWN
        }
    }

    /** Parses a leading "yyyy-MM-dd"; null when it isn't a valid date. */
    private fun parseDatePrefix(raw: String): LocalDate? {
        // take(10) keeps the "yyyy-MM-dd" prefix of longer text such as "yyyy-MM-ddTHH:mm". Any
        // other shape fails the three-part check.
        val parts = raw.take(10).split("-")
        if (parts.size != 3) return null
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        val day = parts[2].toIntOrNull() ?: return null
        // Out-of-range parts, such as month 13, make LocalDate.of throw, which becomes null.
        return runCatching { LocalDate.of(year, month, day) }.getOrNull()
    }

    private fun isNewer(s: Int, e: Int, lastS: Int, lastE: Int): Boolean =
        s > lastS || (s == lastS && e > lastE)

    companion object {
        /** File name of the app's Room database. */
        private const val DB_NAME = "pulse-stream.db"
    }
}
