package com.zenmelix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.RelatedSection
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamProber
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.ui.components.pickAutoplayStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Loads metadata for one title, its streams and related rows, and picks a stream to hand
// to the player.
class DetailViewModel(
    internal val repo: StreamRepository,
) : ViewModel() {

    var metaState by mutableStateOf<MetaUiState>(MetaUiState.Loading)
        private set
    var streamsState by mutableStateOf<StreamsUiState>(StreamsUiState.Idle)
        private set

    var selectedSeason by mutableStateOf<Int?>(null)
        private set

    // Episode currently chosen (series only).
    var selectedVideo by mutableStateOf<Video?>(null)
        private set

    // Shuffle-play toggle. When on, picking a season jumps to a random episode; the choice
    // persists in settings.
    var shuffleEpisodes by mutableStateOf(repo.settings.shuffleEpisodes)
        private set

    // Filled when a title should hand off to the player; taken via [consumeAutoPlay].
    var autoPlayEvent by mutableStateOf<AutoPlay?>(null)
        private set

    // Current auto-pick state.
    var pickState by mutableStateOf<PickState>(PickState.Idle)
        private set

    // "More like this" rows, filled by [startRelatedJob] once the detail loads.
    var relatedState by mutableStateOf<List<RelatedSection>>(emptyList())
        private set

    // Bumped to ask the screen to play once streams resolve.
    var pendingPlayTick by mutableStateOf(0)
        private set
    var noStreamTick by mutableStateOf(0)
        private set
    internal fun requestPendingPlay() { pendingPlayTick++ }
    internal fun requestNoStreamMessage() { noStreamTick++ }
    private var relatedJob: Job? = null
    private var relatedLoaded = false
    internal var pendingAutoPlay = false        // set when play is asked for before any playable stream exists
    var isTv: Boolean = false
    internal var probeJob: Job? = null
    private var probeRestartJob: Job? = null
    private var prefetchInterrupted = false
    private var latestProbeStreams: List<StreamItem> = emptyList()

    // Increments on each loadStreams() call and is handed to that call's fetch.
    internal var streamsGeneration = 0
    private var streamsJob: Job? = null
    private var currentStreamType: String? = null
    internal var currentStreamVideoId: String? = null
    private var hintBaseUrl: String? = null
    private var resolvedStreamSeriesId: String? = null

    private suspend fun resolveTmdbStreamId(meta: MetaDetail): String? {
        val ref = parseTmdbReference(meta.id, meta.type) ?: return null
        // Existing tt-prefixed IDs are used before any network lookup. Non-TMDB IDs return null at
        // the line above.
        meta.imdbId?.takeIf { it.startsWith("tt") }?.let { return it }
        meta.defaultVideoId?.takeIf { it.startsWith("tt") }?.let { return it }
        val resolved = runCatching {
            repo.getMetaFromAny(hintBaseUrl, meta.type, "tmdb:${ref.tmdbId}")
        }.getOrNull() ?: return null
        // The first tt-prefixed value among id, imdbId and defaultVideoId, or null if none is.
        return listOf(resolved.id, resolved.imdbId, resolved.defaultVideoId)
            .firstOrNull { it != null && it.startsWith("tt") }
    }

    private suspend fun repairDisplayName(meta: MetaDetail, resolvedTtId: String?): MetaDetail {
        // Repair only when the name is blank or just repeats the ID.
        if (meta.name.isNotBlank() && meta.name != meta.id) return meta
        val candidates = buildList {
            parseTmdbReference(meta.id, meta.type)?.let { add("tmdb:${it.tmdbId}") }
            resolvedTtId?.let(::add)
        }
        for (candidate in candidates) {
            // Skips a candidate that would only re-fetch the same entry.
            if (candidate == meta.id) continue
            val resolved = runCatching {
                repo.getMetaFromAny(hintBaseUrl, meta.type, candidate)
            }.getOrNull() ?: continue
            // A resolved name equal to either ID is treated as no name at all.
            if (resolved.name.isNotBlank() && resolved.name != resolved.id && resolved.name != meta.id) {
                return meta.copy(
                    name = resolved.name,
                    releaseInfo = meta.releaseInfo?.takeIf(String::isNotBlank) ?: resolved.releaseInfo,
                )
            }
        }
        return meta
    }

    // Bodies of these steps stand in LoadStreamsAction.kt, ProbePickAction.kt and JoinProbeAction.kt.
    private suspend fun fetchStreams(gen: Int, type: String, videoId: String) = loadStreamsAction(gen, type, videoId)
    private suspend fun probeStreamsFor(streams: List<StreamItem>, capNow: String?) = probePickAction(streams, capNow)
    private suspend fun awaitPickProbe() = joinProbeAction()
    internal fun setStreamsState(state: StreamsUiState) { streamsState = state }
    internal fun setPickState(state: PickState) { pickState = state }

    private fun streamIdForEpisode(meta: MetaDetail, video: Video): String =
        when {
            video.id.startsWith("tt") -> video.id
            // For example, resolvedStreamSeriesId "tt0000001" with season 2 and episode 5 gives
            // "tt0000001:2:5".
            resolvedStreamSeriesId != null -> "$resolvedStreamSeriesId:${video.season}:${video.episode}"
            else -> video.id
        }

    /**
     * Manual re-fetch of the stream list for the currently-loaded title — wired to the
     * "Try again" button on the streams error pane. Reads the current metaState's type+id
     * and re-invokes [loadStreams]. No-op while meta itself is still loading/erroring.
     */
    fun retryStreams() {
        val content = metaState as? MetaUiState.Content ?: return
        val m = content.meta ?: return
        val sid = if (m.type == "series") {
            selectedVideo?.let { streamIdForEpisode(m, it) }
                ?: resolvedStreamSeriesId
                ?: m.id
        } else {
            resolvedStreamSeriesId ?: m.id
        }
        loadStreams(m.type, sid)
    }

    fun load(hintBaseUrl: String?, type: String, id: String) {
        // Per-title state is reset before launching, so IDs and rows from the previous title are
        // not reused.
        this.hintBaseUrl = hintBaseUrl
        resolvedStreamSeriesId = null
        relatedState = emptyList()
        viewModelScope.launch {
            metaState = MetaUiState.Loading
            try {
                val meta = repo.getMetaFromAny(hintBaseUrl, type, id)
                    ?: run {
                        metaState = MetaUiState.Error(
                            "Couldn't find details for this title in any installed addon."
                        )
                        return@launch
                    }
                // Resolved before Content is published, because streams, related rows and episode
                // IDs all prefer this ID.
                resolvedStreamSeriesId = resolveTmdbStreamId(meta)
                val displayMeta = repairDisplayName(meta, resolvedStreamSeriesId)
                metaState = MetaUiState.Content(displayMeta)
                // Fire the related-titles fetch alongside the streams fetch.
                startRelatedJob(displayMeta.type, resolvedStreamSeriesId ?: displayMeta.id)
                // Warm the visible title's upstream IDs.
                repo.warmDetailTitle(
                    displayMeta.type,
                    resolvedStreamSeriesId ?: displayMeta.imdbId ?: displayMeta.defaultVideoId ?: displayMeta.id,
                )
                if (displayMeta.type == "series" && displayMeta.videos.isNotEmpty()) {
                    // Starts at the lowest season number present, including 0 if there is one.
                    val first = displayMeta.videos.map { it.season }.distinct().sorted().first()
                    selectSeason(first, displayMeta)
                } else {
                    loadStreams(displayMeta.type, resolvedStreamSeriesId ?: displayMeta.id)
                }
            } catch (e: CancellationException) {
                throw e              // never swallow scope cancellation
            } catch (e: Exception) {
                metaState = MetaUiState.Error(e.message ?: "Couldn't load details")
            }
        }
    }

    fun selectSeason(season: Int, meta: MetaDetail) {
        selectedSeason = season
        // Pick the episode to preview: random when shuffle is on, else the season's first.
        val eps = meta.videos.filter { it.season == season }
            .sortedWith(compareBy({ it.episode }, { it.title }))
        // An empty season selects nothing, so the previous episode stays selected.
        val pick = if (shuffleEpisodes) eps.randomOrNull() else eps.firstOrNull()
        pick?.let(::selectEpisode)
    }

    fun updateShuffle(enabled: Boolean) {
        shuffleEpisodes = enabled
        repo.settings.shuffleEpisodes = enabled
        if (enabled) selectRandomEpisode()
    }

    /** Jump the preview to a random episode (also used when shuffle is switched on). */
    fun selectRandomEpisode() {
        val content = metaState as? MetaUiState.Content ?: return
        val m = content.meta ?: return
        val season = selectedSeason
        // Returns without change when the selected season has no episodes.
        val pick = m.videos.filter { it.season == season }.randomOrNull() ?: return
        selectEpisode(pick)
    }

    fun selectEpisode(video: Video) {
        // Set even before meta has loaded; the stream fetch then waits for a later call.
        selectedVideo = video
        val content = metaState as? MetaUiState.Content ?: return
        val m = content.meta ?: return
        val showId = resolvedStreamSeriesId ?: m.imdbId ?: m.defaultVideoId ?: m.id
        repo.warmDetailTitle(m.type, showId, video.season, video.episode)
        // Stream ID built from the show ID plus the selected season and episode numbers.
        loadStreams(m.type, streamIdForEpisode(m, video))
    }

    /** Retry loading the title from the given addon. */
    fun retryLoad(repo: StreamRepository, addonId: String, type: String, metaId: String) {
        viewModelScope.launch {
            // The addon's recorded failure is forgotten before load() runs again with its URL.
            repo.forgetSourceFailure(addonId)
            load(repo.urlForAddon(addonId), type, metaId)
        }
    }

    fun loadStreams(type: String, videoId: String) {
        // Re-entry guard: if a fetch for the SAME (type, videoId) is already in flight,
        // ignore the request instead of restarting it from zero.
        val sameTarget = (type == currentStreamType && videoId == currentStreamVideoId)
        // A finished or cancelled job for the same target is not active, so retry and resume can
        // still restart it.
        if (sameTarget && (streamsJob?.isActive == true)) return

        streamsGeneration++
        val myGen = streamsGeneration
        // Cancel any still-pending auto-pick probe from a previous target so its result
        // cannot land in `pickState` for the new one.
        streamsJob?.cancel()
        probeJob?.cancel()
        probeRestartJob?.cancel()
        pickState = PickState.Idle
        currentStreamType = type
        currentStreamVideoId = videoId
        // Cleared so that onScreenResumed does not reload a target this call has already
        // restarted.
        prefetchInterrupted = false
        streamsJob = viewModelScope.launch { fetchStreams(myGen, type, videoId) }
    }

    private fun startRelatedJob(type: String, metaId: String) {
        relatedJob?.cancel()
        relatedLoaded = false
        relatedJob = viewModelScope.launch {
            try {
                relatedState = repo.getRelated(type, metaId, hintBaseUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // No row rather than a crash
            } finally {
                // Set in finally, so it also becomes true after a failed or cancelled fetch.
                relatedLoaded = true
            }
        }
    }

    fun onScreenCovered() {
        probeRestartJob?.cancel()
        probeJob?.cancel()
        // Only a fetch that was still running counts as interrupted. A completed list is not
        // re-fetched on resume.
        if (streamsJob?.isActive == true) {
            streamsJob?.cancel()
            prefetchInterrupted = true
        }
    }

    fun onScreenResumed() {
        if (!prefetchInterrupted) return
        prefetchInterrupted = false
        val type = currentStreamType ?: return
        val videoId = currentStreamVideoId ?: return
        loadStreams(type, videoId)
    }

    // (Re)start the probe-based auto-pick over [streams] after a short debounce. Skipped when
    // the current pick is still in the list and within the adaptive quality cap.
    internal fun maybeProbePick(streams: List<StreamItem>) {
        if (pickState is PickState.Found) {
            val targetQuality = if (repo.settings.autoplayQuality == "Auto") repo.settings.adaptiveQualityCap() else null
            val currentlyPicked = (pickState as PickState.Found).stream
            val maxRank = targetQuality?.let(StreamProber::qualityRank)
            // When the quality setting is not "Auto", maxRank is null, so a pick still in the list
            // is always kept. Under "Auto" it is kept only if its rank is within the cap.
            if (streams.any { it.url == currentlyPicked.url } && (maxRank == null || StreamProber.qualityRank(currentlyPicked) <= maxRank)) return
        }
        latestProbeStreams = streams
        probeJob?.cancel()
        probeRestartJob?.cancel()
        probeRestartJob = viewModelScope.launch {
            // Each call cancels the previous restart job, so only the last list within 600 ms gets
            // probed. For example, updates at 0, 200 and 400 ms start a single probe at about 1000
            // ms over the third list.
            delay(600) // debounce rapid stream-list updates
            // Read after the delay rather than captured, so the newest list from any cancelled
            // call is the one probed.
            val s = latestProbeStreams
            val targetQuality = if (repo.settings.autoplayQuality == "Auto") repo.settings.adaptiveQualityCap() else null
            probeJob = viewModelScope.launch { probeStreamsFor(s, targetQuality) }
        }
    }

    fun onPlayPressed() {
        val current = streamsState
        if (current is StreamsUiState.Error) {
            requestNoStreamMessage()
            return
        }
        if (current is StreamsUiState.Content) {
            val playable = current.streams.filter { isPlayableLiveStreamUrl(it.url) }
            if (playable.isEmpty()) {
                // With no playable stream yet, play is deferred while more are loading; otherwise
                // the no-stream message is shown.
                if (current.loadingMore) requestPendingPlay() else requestNoStreamMessage()
                return
            }
            // A saved playback match takes priority over the debrid wait, autoplay and the probe
            // pick.
            viewModelScope.launch {
                val resumeHit = resumeStreamFor(playable)
                if (resumeHit != null) {
                    // Re-read after the suspending lookup, because a new loadStreams may have
                    // replaced the state meanwhile.
                    val contentNow = streamsState as? StreamsUiState.Content ?: return@launch
                    autoPlayEvent = AutoPlay(resumeHit, contentNow.subtitles)
                    return@launch
                }
                val contentNow = streamsState as? StreamsUiState.Content ?: return@launch
                if (DebridSupport.isActive(repo.settings) &&
                    DebridSupport.hasPending(contentNow.streams)) {
                    requestPendingPlay()
                    return@launch
                }
                if (repo.settings.streamAutoplay) {
                    pickAutoplayStream(playable, repo.settings)?.let {
                        autoPlayEvent = AutoPlay(it, contentNow.subtitles)
                    } ?: requestPendingPlay()
                    return@launch
                }
                val picked = pickState as? PickState.Found
                // Streams with an "infohash:" URL are never handed to the player directly; play
                // waits instead.
                if (picked != null && !picked.stream.url.startsWith("infohash:")) {
                    autoPlayEvent = AutoPlay(picked.stream, contentNow.subtitles)
                } else {
                    requestPendingPlay()
                }
            }
            return
        }
        val content = metaState as? MetaUiState.Content
        val m = content?.meta
        if (m != null && streamsState is StreamsUiState.Idle) {
            val streamId = if (m.type == "series") {
                selectedVideo?.let { streamIdForEpisode(m, it) }
                    ?: resolvedStreamSeriesId
                    ?: m.id
            } else {
                resolvedStreamSeriesId ?: m.id
            }
            loadStreams(m.type, streamId)
        }
        // Also reached while streams are Loading, so the screen plays once they resolve.
        requestPendingPlay()
    }

    // Hand off to the stream matching the saved playback position if there is one, otherwise
    // to the best or first playable stream.
    internal fun playBestOrFirst() {
        val content = streamsState as? StreamsUiState.Content ?: return
        val playable = content.streams.filter { isPlayableLiveStreamUrl(it.url) }
        // Remembers that play was asked for before any playable stream existed.
        if (playable.isEmpty()) { pendingAutoPlay = true; return }
        viewModelScope.launch {
            val resumeHit = resumeStreamFor(playable)
            if (resumeHit != null) {
                val contentNow = streamsState as? StreamsUiState.Content ?: return@launch
                autoPlayEvent = AutoPlay(resumeHit, contentNow.subtitles)
            } else {
                playBestOrFirstPicked()
            }
        }
    }

    private suspend fun resumeStreamFor(playable: List<StreamItem>): StreamItem? {
        val content = metaState as? MetaUiState.Content ?: return null
        val meta = content.meta ?: return null
        // Movies pass season and episode 0 and fall back to the title ID as video ID.
        val row = repo.playbackRowFor(
            imdbId = meta.id.takeIf { it.startsWith("tt") },
            season = selectedVideo?.season ?: 0,
            episode = selectedVideo?.episode ?: 0,
            videoId = selectedVideo?.id ?: meta.id,
        ) ?: return null
        // Positions under 10 s do not count as a resume. For example, 9_999 ms gives null and
        // normal picking proceeds.
        if (row.positionMs < 10_000L) return null
        return repo.matchResumeStream(row, playable)
    }

    private fun playBestOrFirstPicked() {
        val content = streamsState as? StreamsUiState.Content ?: return
        val playable = content.streams.filter { isPlayableLiveStreamUrl(it.url) }
        if (playable.isEmpty()) { pendingAutoPlay = true; return }
        if (repo.settings.streamAutoplay) {
            pickAutoplayStream(playable, repo.settings)?.let {
                autoPlayEvent = AutoPlay(it, content.subtitles)
            }
            return
        }
        val already = pickState as? PickState.Found
        if (already != null && !already.stream.url.startsWith("infohash:")) {
            autoPlayEvent = AutoPlay(already.stream, content.subtitles)
            return
        }
        if (pickState is PickState.Probing) {
            // Probe is in flight: wait briefly for its pick; otherwise fall back to the first
            // playable stream.
            viewModelScope.launch {
                // Wait at most 2500 ms. On timeout the block returns null and the code falls
                // through to the first playable stream.
                withTimeoutOrNull(2500) {
                    awaitPickProbe()
                }
                val now = pickState as? PickState.Found
                // Streams may have changed during the wait, so both pick and list are read again.
                val nowContent = streamsState as? StreamsUiState.Content ?: return@launch
                val nowPlayable = nowContent.streams.filter { isPlayableLiveStreamUrl(it.url) }
                if (now != null && !now.stream.url.startsWith("infohash:")) {
                    autoPlayEvent = AutoPlay(now.stream, nowContent.subtitles)
                } else if (nowPlayable.isNotEmpty()) {
                    autoPlayEvent = AutoPlay(nowPlayable.first(), nowContent.subtitles)
                }
            }
            return
        }
        if (playable.isNotEmpty()) autoPlayEvent = AutoPlay(playable.first(), content.subtitles)
    }

    /**
     * Returns the event and clears it, so each hand-off is taken once.
     */
    fun consumeAutoPlay(): AutoPlay? = autoPlayEvent.also { autoPlayEvent = null }

    /** Reload the "More like this" rows for a title. */
    fun loadRelated(type: String, metaId: String) {
        startRelatedJob(type, metaId)
    }
}
