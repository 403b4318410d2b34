package com.zenmelix.app.data

/** One addon of a share bundle: its display name and manifest URL. */
data class SharedAddon(
    val name: String,
    val url: String,
)
