package com.zenmelix.app.data

/** A single Live-TV channel, tagged with the addon and catalog it came from. */
data class TvChannelRef(
    val addonId: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val type: String = "tv",
    val catalogId: String? = null,
)
