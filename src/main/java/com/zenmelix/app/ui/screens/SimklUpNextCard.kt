package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.simkl.SimklApi
import java.time.Instant

/**
 * Builds the "Continue watching" card for a single in-progress Simkl show.
 * Name and poster come from the series metadata when the key can be
 * resolved, otherwise from the Simkl entry itself.
 */
suspend fun simklUpNextCard(entry: SimklApi.WatchingEntry, repository: StreamRepository): UpNextCard {
    // Only resolvable keys get a metadata lookup; otherwise name and poster come from the Simkl
    // entry.
    val meta = entry.key.takeIf(::isResolvableServiceKey)?.let { metaFor(repository, "series", it) }
    // A missing or unparseable timestamp yields sortOrder 0 instead of failing the card.
    val lastWatched = entry.lastWatchedAt?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
    } ?: 0L
    val autoLabel = when {
        entry.watchedEpisodes == null || entry.totalEpisodes == null -> "In progress · on Simkl"
        else -> "${entry.watchedEpisodes} of ${entry.totalEpisodes} episodes watched · on Simkl"
    }
    // Progress is null when either count is missing or the total is zero; 3 of 12 gives 0.25.
    return UpNextCard(
        key = entry.key,
        name = meta?.name ?: entry.title,
        provider = "Simkl",
        label = "Continue watching",
        auto = autoLabel,
        progress = if (entry.watchedEpisodes != null && entry.totalEpisodes != null && entry.totalEpisodes > 0)
            entry.watchedEpisodes.toFloat() / entry.totalEpisodes else null,
        poster = meta?.poster ?: entry.poster,
        episodeThumb = null,
        sortOrder = lastWatched,
    )
}
