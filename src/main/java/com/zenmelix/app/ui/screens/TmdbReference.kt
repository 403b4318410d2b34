/*
 * Pairs a media type with a TMDB identifier, both held as strings.
 */
package com.zenmelix.app.ui.screens

data class TmdbReference(
    val mediaType: String,
    val tmdbId: String,
)
