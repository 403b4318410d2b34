/*
 * Works against a shared MutableState holding the playing request: each step rereads the latest
 * value and writes back copies that fill only blank fields, never replacing values already set.
 * The disposed flag and videoId checks end the loop early, and a successful fetch marks the
 * network as proven.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.delay

import java.util.concurrent.atomic.AtomicBoolean

// Retries loading series metadata (episodes, titles, name, logo) for the current request up to three times.
// Each attempt re-checks the live request state and stops once the request has moved to another video.
internal class PlayerMetaRefresher(
    private val disposed: AtomicBoolean,
    private val feedbackTracker: FeedbackSupport.Tracker,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val repository: StreamRepository,
) {
    suspend fun run() {
        // Fills the title locally first; the identity check writes state only when
        // withOwnEpisodeTitle produced a new copy.
        val entry = withOwnEpisodeTitle(currentRequest.value)
        if (entry !== currentRequest.value) {
            currentRequest.value = entry
        }
        if (entry.isMovie || entry.isTrailer || entry.isLive || entry.liveChannel != null) return
        if (entry.episodes.isNotEmpty() && !entry.episodeTitle.isNullOrBlank() && !entry.seriesName.isNullOrBlank()) return
        // Fallback example: blank metaId, null imdbId and videoId "abc:1:2" give "abc".
        val metaId = entry.metaId.ifBlank { entry.imdbId ?: entry.videoId.substringBefore(":") }
        if (metaId.isBlank()) return
        // Attempts 0, 1 and 2; each one first returns if disposed or if the request now holds
        // another videoId.
        repeat(3) { attempt ->
            if (disposed.get() || currentRequest.value.videoId != entry.videoId) return
            val latest = withOwnEpisodeTitle(currentRequest.value)
            if (latest !== currentRequest.value) {
                currentRequest.value = latest
            }
            val pendingMetadataFetch = latest.episodes.isEmpty() || latest.episodeTitle.isNullOrBlank() || latest.seriesName.isNullOrBlank()
            if (!pendingMetadataFetch) return
            // runCatching turns a thrown error into null, which falls through to the delay and the
            // next attempt.
            val meta = runCatching { repository.getMetaFromAny(null, "series", metaId, latest.episodes.isEmpty()) }.getOrNull()
            if (meta != null) {
                if (disposed.get()) return
                feedbackTracker.markNetworkProven()
                val afterFetch = currentRequest.value
                if (afterFetch.videoId != entry.videoId) return
                // Match the current episode in the fetched record by id, then by season and episode number.
                val currentVideo = meta.videos.firstOrNull { it.id == afterFetch.videoId }
                    ?: meta.videos.firstOrNull { it.season == afterFetch.season && it.episode == afterFetch.episode }
                // Existing episodes win; the fetched list is used only when none are held.
                val episodes = afterFetch.episodes.ifEmpty { meta.videos }
                val resolvedEpisodeTitle = afterFetch.episodeTitle?.takeIf { it.isNotBlank() } ?: currentVideo?.title
                currentRequest.value = afterFetch.copy(
                    episodes = episodes,
                    episodeTitle = resolvedEpisodeTitle,
                    seriesName = afterFetch.seriesName?.takeIf { it.isNotBlank() } ?: meta.name,
                    metaId = afterFetch.metaId.ifBlank { meta.id },
                    logo = afterFetch.logo ?: meta.logo,
                )
                // Returns once episodes exist; otherwise the next attempt retries for the
                // remaining fields.
                if (currentRequest.value.episodes.isNotEmpty()) return
            }
            // Waits 15 s after attempt 0 and 30 s after attempt 1; no wait after the last.
            if (attempt < 2) delay(if (attempt == 0) 15_000L else 30_000L)
        }
    }

    // Fills a missing episode title from the request's own episode list, matched by id, then by season and episode.
    private fun withOwnEpisodeTitle(request: PlaybackRequest): PlaybackRequest {
        // Unchanged instance returned when a title exists or no episodes are known, which the
        // callers' !== checks rely on.
        if (!request.episodeTitle.isNullOrBlank() || request.episodes.isEmpty()) return request
        val ownEpisode = request.episodes.firstOrNull { it.id == request.videoId }
            ?: request.episodes.firstOrNull { it.season == request.season && it.episode == request.episode }
        val title = ownEpisode?.title?.takeIf { it.isNotBlank() } ?: return request
        return request.copy(episodeTitle = title)
    }
}
