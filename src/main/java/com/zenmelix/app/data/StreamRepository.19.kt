package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.WatchedRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StreamRepository {

    private val db: AppDatabase = AppDatabase.get()
    // Serializes playback saves.
    private val playbackSaveMutex = Mutex()

    suspend fun savePlayback(
        title: String, poster: String, videoId: String, streamUrl: String,
        positionMs: Long, durationMs: Long, imdbId: String?, season: Int, episode: Int,
        seriesName: String, episodeTitle: String, metaId: String, streamAddonId: String,
        streamName: String, streamTitle: String, streamQuality: String,
        logo: String, episodeIdsJson: String?,
    ): Unit = withContext(Dispatchers.IO) {
        // The lock keeps one save's read, filter and delete of older entries from interleaving
        // with another save's upsert.
        playbackSaveMutex.withLock {
        // Past 90% of the duration counts as watched.
        if (durationMs > 0 && positionMs >= durationMs * 9 / 10) {
            val key = if (season > 0 || episode > 0)
                // Without an imdbId, the part of videoId before its first ":" is used, or the
                // whole id if it has none.
                WatchedMarks.episodeKey(imdbId ?: videoId.substringBefore(":"), season, episode)
            else
                WatchedMarks.movieKey(videoId)
            runCatching { db.watchedDao().upsert(WatchedRecord(key, System.currentTimeMillis())) }
        }
        val candidate = PlaybackState(
            streamUrl, title, poster, videoId, streamUrl, positionMs, durationMs, imdbId,
            season, episode, seriesName, episodeTitle, metaId, streamAddonId,
            streamName, streamTitle, streamQuality, logo, 0L,
        )
        val candidateIdentity = playbackIdentity(candidate)
        val candidateSeriesKey = seriesKeyForPlayback(candidate)
        // Drop other saved entries for the same title or the same series.
        runCatching {
            // The entry under this stream URL is skipped here because the upsert below overwrites
            // it.
            db.playbackDao().getAll()
                .filter { existing ->
                    existing.key != streamUrl &&
                        (
                            playbackIdentity(existing) == candidateIdentity ||
                                (
                                    candidateSeriesKey != null &&
                                        seriesKeyForPlayback(existing) == candidateSeriesKey
                                )
                            )
                }
                .forEach { stale -> db.playbackDao().deleteByKey(stale.key) }
        }
        // Within 30s of the end counts as finished: delete; save only from 10s on
        if (durationMs > 0 && durationMs - positionMs < 30_000) {
            // Other entries of the same title or series are already gone, so finishing an episode
            // clears the whole series. Unlike the steps wrapped in runCatching, a failure here
            // reaches the caller.
            db.playbackDao().deleteByKey(streamUrl); return@withLock
        }
        if (positionMs < 10_000) return@withLock
        val saveKey = streamUrl
        db.playbackDao().upsert(
            PlaybackState(saveKey, title, poster, videoId, streamUrl, positionMs,
                durationMs, imdbId, season, episode,
                seriesName, episodeTitle, metaId,
                streamAddonId, streamName, streamTitle,
                streamQuality, logo,
                System.currentTimeMillis(), episodeIdsJson, null, null)
        )
        runCatching { settings.clearContinueWatchingDismissal(candidateIdentity) }
        }
    }

    companion object
}
