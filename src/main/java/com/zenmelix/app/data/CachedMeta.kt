package com.zenmelix.app.data

/** A search or catalog result together with the addon it came from. */
data class CachedMeta(
    val addonId: String,
    val addonName: String,
    val addonBaseUrl: String,
    val meta: MetaPreview,
)
