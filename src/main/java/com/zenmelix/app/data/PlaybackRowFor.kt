package com.zenmelix.app.data

import com.zenmelix.app.data.db.PlaybackState

/** Returns the most recently updated saved playback with the same identity as [videoId], or null. */
internal suspend fun playbackRowFor(
    repository: StreamRepository,
    videoId: String,
    imdbId: String,
    season: Int,
    episode: Int
): PlaybackState? {
    fun PlaybackState.identity(): String = repository.playbackIdentity(this)
    // A probe row from the arguments, so stored rows match by the same playbackIdentity rule.
    val probe = PlaybackState("", "", null, videoId, "", 0L, 0L, imdbId, season, episode, updatedAt = 0L)
    val want = probe.identity()
    // Loads every saved row and filters in memory; null when none match.
    return repository.db.playbackDao().getAll()
        .filter { it.identity() == want }
        .maxByOrNull { it.updatedAt }
}
