package com.zenmelix.app.data

/** One channel of an M3U playlist: its name, stream URL, logo and group ("group-title"). */
data class M3uChannel(
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null,
)
