package com.zenmelix.app.data

/** A combined batch of streams + subtitles. */
data class StreamResult(
    val streams: List<StreamItem>,
    val subtitles: List<Subtitle>,
    val filling: Boolean = false
)
