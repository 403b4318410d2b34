package com.zenmelix.app.ui.screens

/**
 * Private to this file; poster is optional and defaults to null.
 */
private data class SvcEntry(
    val key: String,
    val title: String,
    val poster: String? = null,
)
