package com.zenmelix.app.data

import kotlinx.coroutines.flow.MutableStateFlow

/** App-wide live set of watched-item keys. */
object WatchedMarks {
    /** Keys built with [movieKey] and [episodeKey]. */
    val keys = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The prefixes keep movie and episode keys apart: episodeKey("tt1", 2, 3) gives "e|tt1|2|3".
     */
    fun movieKey(metaId: String): String = "m|$metaId"
    fun episodeKey(seriesId: String, season: Int, episode: Int): String = "e|$seriesId|$season|$episode"
}
