package com.zenmelix.app.data

import com.zenmelix.app.data.db.WatchedRecord

/** Mark/unmark locally; a season and episode of 0 or below mean the whole title (movie). */
suspend fun setLocalWatched(season: Int, episode: Int, metaId: String, watched: Boolean, repository: StreamRepository) {
    // Both must be 0 or below for the title key; season 0 with episode 3 still gets an episode
    // key.
    val key = if (season <= 0 && episode <= 0) WatchedMarks.movieKey(metaId) else WatchedMarks.episodeKey(metaId, season, episode)
    if (watched) repository.db.watchedDao().upsert(WatchedRecord(key, System.currentTimeMillis())) else repository.db.watchedDao().deleteByKey(key)
}
