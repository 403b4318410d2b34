package com.zenmelix.app.data

/** A playable video: episode or movie. */
data class Video(
    val id: String,
    val title: String,
    val season: Int = 0,
    val episode: Int = 0,
    val overview: String? = null,
    val thumbnail: String? = null,
    val released: String? = null,
)
