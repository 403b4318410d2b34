package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.trakt.TraktApi

/**
 * Builds a renderable "Up Next" card for a single Trakt entry by enriching
 * it with the series metadata: show name, poster and the thumbnail of the
 * next episode.
 */
suspend fun traktUpNextCard(entry: TraktApi.UpNextEntry, repository: StreamRepository): UpNextCard {
    val meta = metaFor(repository, "series", entry.imdbId)
    // Null when metadata or the matching next episode is absent.
    val episodeThumb = meta?.videos?.firstOrNull { it.season == entry.nextSeason && it.episode == entry.nextEpisode }?.thumbnail
    // Progress is null when nothing has aired, avoiding division by zero; 5 watched of 10 aired
    // gives 0.5.
    return UpNextCard(
        key = entry.imdbId,
        name = meta?.name ?: entry.title,
        provider = "Trakt",
        label = "S${entry.nextSeason} · E${entry.nextEpisode}" + (entry.nextTitle?.let { " — $it" } ?: ""),
        auto = "You watched S${entry.lastSeason} · E${entry.lastEpisode} · on Trakt",
        progress = if (entry.airedCount > 0) entry.watchedCount.toFloat() / entry.airedCount else null,
        poster = meta?.poster,
        episodeThumb = episodeThumb,
        sortOrder = entry.lastWatchedAtMs,
    )
}
