/*
 * Groups a MetaPreview with an addon id, base URL and type.
 */
package com.zenmelix.app.data

data class TrailerItem(
    val addonId: String,
    val baseUrl: String,
    val type: String,
    val meta: MetaPreview,
)
