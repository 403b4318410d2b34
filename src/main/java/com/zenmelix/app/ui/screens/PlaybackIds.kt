/*
 * Bundles an imdbId with season, episode and a movie flag, and equality compares all four.
 */
package com.zenmelix.app.ui.screens

data class PlaybackIds(
    val imdbId: String,
    val season: Int,
    val episode: Int,
    val isMovie: Boolean
)
