package com.zenmelix.app.data

/** A title as a catalog, search or related row shows it (Stremio "meta preview"). */
data class MetaPreview(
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
    /** The source's popularity score; 0.0 when it gave none. */
    val popularity: Double = 0.0,
)
