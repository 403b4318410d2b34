package com.zenmelix.app.data

/**
 * List-collector statuses and their display labels.
 *
 * Note the id for "Next to Watch" is `nexttowatch`.
 */
object PlavioStatuses {
    const val WATCHING = "watching"
    const val NEXT_TO_WATCH = "nexttowatch"
    const val HOLD = "hold"
    const val COMPLETED = "completed"
    const val DROPPED = "dropped"

    /**
     * Every status that [label] maps to fixed text.
     */
    val ALL = listOf(WATCHING, NEXT_TO_WATCH, HOLD, COMPLETED, DROPPED)

    /**
     * Unknown ids are shown as they are rather than dropped, so a status outside [ALL] still gets
     * a label.
     */
    fun label(status: String): String = when (status) {
        WATCHING -> "Watching"
        NEXT_TO_WATCH -> "Next to Watch"
        HOLD -> "On Hold"
        COMPLETED -> "Completed"
        DROPPED -> "Dropped"
        else -> status
    }

    /**
     * Rail placement rule:
     *  - an explicit collector status wins
     *  - otherwise a watchlist item defaults to Next to Watch
     *  - anything else has no status (null)
     */
    fun resolved(explicit: String?, inWatchlist: Boolean): String? =
        explicit ?: if (inWatchlist) NEXT_TO_WATCH else null
}
