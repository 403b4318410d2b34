package com.zenmelix.app.data

import java.util.concurrent.CancellationException

/**
 * Client for the subtitle sidecar, which serves lists in the same shape as a Stremio
 * subtitle addon and is read through [StremioApi.fetchSubtitles].
 */
object PlavioSubsClient {
    const val HOST = "subs.sidecar.example"
    const val BASE_URL = "https://$HOST"

    /**
     * Fetch the sidecar's subtitle list for a resolved [type] + [imdbId], season/episode for
     * series. A failed lookup yields an empty list; cancellation is rethrown.
     */
    suspend fun fetch(
        api: StremioApi,
        type: String,
        imdbId: String,
        season: Int,
        episode: Int,
    ): List<Subtitle> {
        // Episodes use imdbId:season:episode, e.g. "tt123", season 2, episode 5 gives "tt123:2:5".
        // A zero season or episode falls back to the bare id.
        val id = if (season > 0 && episode > 0) "$imdbId:$season:$episode" else imdbId
        return try {
            api.fetchSubtitles(BASE_URL, type, id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
}
