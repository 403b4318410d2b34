package com.zenmelix.app.ui.screens

/**
 * Data-class equality compares every field, including progress and sortOrder.
 */
data class UpNextCard(
    val key: String,
    val name: String,
    val provider: String,
    val label: String,
    val auto: String,
    val progress: Float?,
    val poster: String?,
    val episodeThumb: String?,
    val sortOrder: Long,
)
