package com.zenmelix.app.data

/** A title's full record for the detail screen (Stremio "meta"), optionally enriched from TMDB. */
data class MetaDetail(
    val id: String,
    val type: String,
    val name: String,
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val releaseInfo: String? = null,
    val imdbRating: String? = null,
    val genres: List<String> = emptyList(),
    /** Episodes of a series, or the playable parts of a movie. */
    val videos: List<Video> = emptyList(),
    val trailers: List<TrailerStream> = emptyList(),
    val cast: List<CastMember> = emptyList(),
    val runtime: String? = null,
    val imdbId: String? = null,
    /** The video to play first (behaviorHints.defaultVideoId). */
    val defaultVideoId: String? = null,
    val status: String? = null,
    val certification: String? = null,
    val country: String? = null,
    val network: String? = null,
    /** Production companies, comma-separated. */
    val production: String? = null,
)
