/*
 * Resolves streams for an episode and switches the player to the first viable source. The lookup
 * runs with a 20-second limit, and a timeout is treated like an empty result. Everything after the
 * lookup runs on the main dispatcher: it updates the indicator, stream list, settings and toasts.
 * The DRM check is the one step sent to the IO dispatcher. A replace generation read before that
 * check stops the switch if another replacement began while it ran.
 */
package com.zenmelix.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StreamResult
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

internal suspend fun playEpisode(
    currentRequest: MutableState<PlaybackRequest>,
    repository: StreamRepository,
    video: Video,
    indicator: MutableState<com.zenmelix.app.ui.screens.player.PlayerIndicator>,
    indicatorTick: androidx.compose.runtime.MutableIntState,
    availableStreams: MutableState<List<StreamItem>>,
    hiddenIncompatibleCount: MutableState<Int>,
    disposed: java.util.concurrent.atomic.AtomicBoolean,
    replaceGen: java.util.concurrent.atomic.AtomicInteger,
    ioScope: kotlinx.coroutines.CoroutineScope,
    liveFallbackGeneration: java.util.concurrent.atomic.AtomicInteger,
    pendingLiveFallbackJob: MutableState<kotlinx.coroutines.Job?>,
    player: MutableState<ExoPlayer?>,
    replaceMutex: Mutex,
    isTv: Boolean,
    playerError: MutableState<String?>,
    mimeHealAttempted: MutableState<Boolean>,
    streamsJob: MutableState<kotlinx.coroutines.Job?>,
    attemptedLiveSourceIds: MutableState<Set<String>>,
    attemptedVodSourceUrls: MutableState<Set<String>>,
    resumeOfferMs: MutableState<Long?>,
    autoplayNext: MutableState<Video?>,
    nextEpisodeSuggestion: MutableState<Video?>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    settings: SettingsStore,
    context: android.content.Context,
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    showControls: MutableState<Boolean>,
    controlsTick: androidx.compose.runtime.MutableIntState,
    activePlayerListenerGeneration: java.util.concurrent.atomic.AtomicInteger,
    errorListener: PlayerErrorListener,
    speed: androidx.compose.runtime.MutableFloatState,
    playerView: MutableState<PlayerView?>,
    switchingMedia: MutableState<Boolean>,
) {
    // Request fields are captured once, before the lookup suspends, so the name, id and label used
    // below stay those of the request at the start.
    val type = currentRequest.value.type
    val sourceName = currentRequest.value.sourceName
    val sourceId = currentRequest.value.sourceId
    val streamLabel = currentRequest.value.streamLabel
    // Stays null when the lookup does not finish within the timeout.
    var streamResult: StreamResult? = null
    // 20_000 ms; on timeout the block returns null, streamResult stays null, and it becomes an
    // empty StreamResult below.
    withTimeoutOrNull(20_000) {
        streamResult = repository.resolveExactStream(
            type = type,
            videoId = video.id,
            requestedStreamUrl = null,
            titleHint = sourceName,
        )
    }
    val result = streamResult
    withContext(Dispatchers.Main) {
        val resolved = result ?: StreamResult(emptyList(), emptyList())
        // The generation is read before the DRM check suspends and compared after it to detect a
        // newer replacement.
        val gen = replaceGen.get()
    // The indicator changes only when the request names a source; a null or blank sourceName
    // leaves it as it was.
    if (!sourceName.isNullOrBlank()) {
        indicator.value = if (resolved.streams.isNotEmpty()) {
            PlayerIndicator("Loading episode…", true)
        } else {
            PlayerIndicator("No streams found for episode", false)
        }
        indicatorTick.intValue++
    }
    // With no streams, the list is cleared and the count reset, and a toast is shown unless the
    // screen is disposed; no source switch happens.
    if (resolved.streams.isEmpty()) {
        Logger.ui("Player next episode empty type=${currentRequest.value.type} video=${video.id} failures=${resolved.addonResults.joinToString { "${it.addonId}:${it.error ?: "-"}:${it.errorCode ?: "-"}" }}")
        availableStreams.value = emptyList()
        hiddenIncompatibleCount.value = 0
        if (!disposed.get()) Toast.makeText(context, "No streams for episode", Toast.LENGTH_SHORT)
            .show()
        return@withContext
    }
    val flatSources = flattenSources(resolved.streams)
    // DRM viability of every flattened source is queried off the main thread, and the result comes
    // back to Main.
    val drmOk = withContext(Dispatchers.IO) {
        repository.drmViableMap(flatSources)
    }
    // If replaceGen moved on or this coroutine was cancelled during the IO call, the result is
    // stale and is dropped without touching the player.
    if (replaceGen.get() != gen || !kotlinx.coroutines.currentCoroutineContext().isActive) return@withContext
    // The result is null when no source is usable; otherwise it is destructured into a source and
    // its DRM scheme.
    val chosen = pickPlayableSource(flatSources, drmOk)
    if (chosen == null) {
        Logger.ui("Player next episode no playable source hid=${hiddenIncompatibleCount.value} total=${flatSources.size}")
        indicator.value = PlayerIndicator("No playable source for episode", false)
        indicatorTick.intValue++
        hiddenIncompatibleCount.value = 0
        if (!disposed.get()) Toast.makeText(context, "No playable source for episode", Toast.LENGTH_SHORT)
            .show()
        return@withContext
    }
    // The first argument is true only when hiddenIncompatibleCount is above 0.
    scheduleHiddenIncompatibleRetry(hiddenIncompatibleCount.value > 0, currentRequest.value.type, sourceName, video.id, resolved.streams, sourceId, streamLabel)
    val (target, targetDrm) = chosen
    // Settings are written only for a non-blank sourceId and target URL. The part before the first
    // ':' is parsed as an int: for example "123:4" gives 123, while a non-numeric prefix leaves
    // nuvioMalId unchanged.
    if (!sourceId.isNullOrBlank() && target.url.isNotBlank()) {
        val osId = sourceId.substringBefore(":")
        // The notWebReady hint comes from the first stream whose sources contain the chosen URL;
        // if none matches or the hint is null, the setting is not written.
        resolved.streams.flatMap { s -> s.sources.map { it.url to s.behaviorHints } }
            .firstOrNull { it.first == target.url }
            ?.second?.notWebReady?.let { value ->
                settings.nuvioNotWebReady = value
            }
        osId.toIntOrNull()?.let { settings.nuvioMalId = it }
    }
    StreamSourceTracker.markWorking(target.url)
    // disableInSourcePreference receives disposed.get(), which is true only if the screen was torn
    // down meanwhile.
    switchPlayerSource(
        source = target,
        drmScheme = targetDrm,
        displayTitle = sourceName?.takeIf { it.isNotBlank() } ?: video.displayTitle,
        subtitleUrl = video.subtitleUrl,
        disableInSourcePreference = disposed.get(),
        playErrorLabel = "Next episode play failed",
    )
}
}
