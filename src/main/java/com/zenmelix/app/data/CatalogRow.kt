package com.zenmelix.app.data

/**
 * One catalog row: the previews from a single addon catalog.
 */
data class CatalogRow(
    val addonId: String,
    val addonName: String,
    val baseUrl: String,
    val catalogName: String,
    val type: String,
    val catalogId: String,
    val items: List<MetaPreview>,
)
