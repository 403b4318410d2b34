package com.zenmelix.app.data.db

import androidx.room.Entity

/**
 * One row per key and profile. The profileId default reads CurrentProfile.id each time an instance
 * is built without it, so the row follows whichever profile is current at that moment.
 */
@Entity(tableName = "playback_state", primaryKeys = ["profileId", "key"])
data class PlaybackState(
    val key: String,
    val title: String,
    val poster: String?,
    val videoId: String,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val imdbId: String? = null,
    val season: Int = 0,
    val episode: Int = 0,
    val seriesName: String? = null,
    val episodeTitle: String? = null,
    val metaId: String? = null,
    val streamAddonId: String? = null,
    val streamName: String? = null,
    val streamTitle: String? = null,
    val streamQuality: String? = null,
    val logo: String? = null,
    val updatedAt: Long,
    val episodeIdsJson: String? = null,
    /** Progress percent reported by a remote source, if any. */
    val remoteProgressPct: Int? = null,
    /** Which source supplied this entry, if known. */
    val importSource: String? = null,
    /** Profile this entry belongs to. See [CurrentProfile]. */
    val profileId: String = CurrentProfile.id,
)
