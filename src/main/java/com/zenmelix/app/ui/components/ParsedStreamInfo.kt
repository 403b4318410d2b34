package com.zenmelix.app.ui.components

/** Quality / source / codec / audio / size attributes of a stream. */
public data class ParsedStreamInfo(
    val quality: String? = null,
    val source: String? = null,
    val codec: String? = null,
    val audio: String? = null,
    val size: String? = null,
)
