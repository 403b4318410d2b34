/*
 * Immutable bundle of what is needed to start playback: the stream URL, display text, optional
 * subtitles and request headers, and alternative streams and episodes. Only the URL, title, poster
 * and video id are required; everything else has defaults.
 */
package com.zenmelix.app.data

/**
 * The type default is computed from isMovie (true gives "movie", false gives "series") unless type
 * is passed explicitly, so the two can disagree.
 */
data class PlaybackRequest(
    val streamUrl: String,
    val title: String,
    val poster: String?,
    val videoId: String,
    val subtitles: List<Subtitle> = emptyList(),
    val imdbId: String? = null,
    val season: Int = 0,
    val episode: Int = 0,
    val isMovie: Boolean = false,
    val type: String = if (isMovie) "movie" else "series",   // movie|series|tv
    val streamLabel: String? = null,
    val sourceName: String? = null,
    val sourceId: String? = null,
    val streamTitle: String? = null,
    val logo: String? = null,
    val streams: List<StreamItem> = emptyList(),
    val episodes: List<Video> = emptyList(),
    val metaId: String = "",
    val seriesName: String? = null,
    val episodeTitle: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val isTrailer: Boolean = false,
    val startAtProgressPct: Float? = null,
    val mergeAudioUrl: String? = null,
    val mimeType: String? = null,
    val liveChannel: TvChannelRef? = null
) {
    // Live when the type is "tv" or a live channel is attached
    val isLive: Boolean get() = type == "tv" || liveChannel != null
}
