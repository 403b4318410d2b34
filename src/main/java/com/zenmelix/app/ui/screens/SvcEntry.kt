package com.zenmelix.app.ui.screens

/**
 * Poster is optional and defaults to null.
 */
internal data class SvcEntry(
    val key: String,
    val title: String,
    val poster: String? = null,
)
