package com.zenmelix.app.ui.screens

/**
 * Data-class equality compares every field, including progress and lastWatchedMs.
 */
private data class UpNextCard(
    val imdbId: String,
    val showTitle: String,
    val service: String,
    val nextLabel: String,
    val metaLine: String,
    val progress: Float?,
    val poster: String?,
    val still: String?,
    val lastWatchedMs: Long,
)
