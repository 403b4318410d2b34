package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.PlaybackState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamRepository(
    private val db: AppDatabase,
) {
    companion object

    /**
     * Deletes every saved row for this item and, when it has a series key, every row of that
     * series, so no other episode resurfaces.
     */
    suspend fun removeContinueWatchingItem(item: PlaybackState): Result<Unit> = withContext(Dispatchers.IO) {
        val identity = item.playbackIdentity()
        val seriesKey = item.seriesKeyForPlayback()
        // If the row list cannot be read, nothing is deleted, but the item's own identity is still
        // dismissed below.
        val playbackRows = runCatching {
            db.playbackDao().getAll()
                .filter { candidate ->
                    candidate.playbackIdentity() == identity ||
                        (seriesKey != null && candidate.seriesKeyForPlayback() == seriesKey)
                }
        }.getOrDefault(emptyList())
        playbackRows
            .forEach { row ->
                runCatching { db.playbackDao().deleteByKey(row.key) }
                runCatching { settings.dismissContinueWatching(row.playbackIdentity()) }
            }
        // The returned Result reflects only this final dismissal, not the row deletions.
        runCatching { settings.dismissContinueWatching(identity) }
    }

    /** Saved playback row for the given episode, if any. */
    suspend fun playbackRowFor(
        imdbId: String?,
        season: Int,
        episode: Int,
        videoId: String?,
    ): PlaybackState? = withContext(Dispatchers.IO) {
        playbackRowForLookup(
            videoId = videoId,
            imdbId = imdbId,
            season = season,
            episode = episode,
            source = this@StreamRepository,
        )
    }

    /**
     * "Movie.1080p-WEB" becomes "movie 1080p web"; null becomes "".
     */
    private fun streamFingerprint(value: String?): String =
        value.orEmpty()
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * Tries, in order: exact URL, then the same addon with an equal title, then the same addon
     * with an equal quality, then any addon with an equal title.
     */
    fun matchResumeStream(
        row: PlaybackState,
        candidates: List<StreamItem>,
    ): StreamItem? {
        fun printOf(item: StreamItem): String =
            streamFingerprint(item.title ?: item.name ?: item.filename)

        if (candidates.isEmpty()) return null
        candidates.firstOrNull { it.url == row.streamUrl }?.let { return it }
        // A blank title falls back to the stream name.
        val rowFingerprint = streamFingerprint(row.streamTitle).ifBlank { streamFingerprint(row.streamName) }
        val sourceMatches = candidates.filter { candidate ->
            row.streamAddonId != null && candidate.sourceId == row.streamAddonId
        }
        rowFingerprint
            .takeIf { it.isNotBlank() }
            ?.let { fingerprint ->
                sourceMatches.firstOrNull { printOf(it) == fingerprint }?.let { return it }
            }
        row.streamQuality?.let { q ->
            sourceMatches.firstOrNull { streamQualityLabel(it) == q }?.let { return it }
        }
        rowFingerprint.takeIf { it.isNotBlank() }?.let { fingerprint ->
            candidates.firstOrNull { printOf(it) == fingerprint }?.let { return it }
        }
        return null
    }

    /** Library entries without a poster, keyed as "table|type|metaId". */
    private suspend fun missingLibraryPosterKeys(): Set<String> = withContext(Dispatchers.IO) {
        // A set, so a duplicated library row adds only one key.
        mutableSetOf<String>().apply {
            db.watchlistDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("watchlist|${item.type}|${item.metaId}")
                }
            }
            db.favoriteDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("favorites|${item.type}|${item.metaId}")
                }
            }
            db.titleStatusDao().getAll().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("title_statuses|${item.type}|${item.metaId}")
                }
            }
            db.customListDao().getAllItems().forEach { item ->
                if (item.poster.isNullOrBlank()) {
                    add("custom_list_items|${item.type}|${item.metaId}")
                }
            }
        }
    }

}
