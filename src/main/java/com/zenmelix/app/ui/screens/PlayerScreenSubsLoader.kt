/*
 * Loads subtitles for the current playback request in stages and publishes them into Compose
 * state. Local subtitles are read on the IO dispatcher for file: streams, then a network subset is
 * resolved, or every candidate when subResolveAll is set. If nothing is found, an online search is
 * tried, and the result is time-shifted. Each await is followed by a check that the request is
 * unchanged and not disposed before state is written, and initialSubsSignal is completed on every
 * exit.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlavioSubsClient
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.resolveSubtitleFiles
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun CoroutineScope.playerScreenSubsLoader(
    disposed: AtomicBoolean,
    initialSubsSignal: CompletableDeferred<Unit>,
    settings: SettingsStore,
    context: Context,
    isTv: Boolean,
    subtitleShiftGeneration: AtomicInteger,
    currentRequest: MutableState<PlaybackRequest>,
    plavioAutoSub: MutableState<Subtitle?>,
    addedSubs: MutableState<List<Subtitle>>,
    subLoadError: MutableState<Boolean>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    subResolveAll: MutableState<Boolean>,
    subsCapped: MutableState<Boolean>,
    repository: StreamRepository,
    subOffsetOverrideMs: MutableLongState,
) {
        val req = currentRequest.value
        val fileExternal = req.subtitles + addedSubs.value
        // The Plavio auto subtitle, when present, goes ahead of the request and user-added
        // subtitles; a null value simply drops out.
        val subs = listOfNotNull(plavioAutoSub.value) + fileExternal

        // Clearing both lists before the slow work keeps the previous title's subtitles from
        // staying visible.
        subLoadError.value = false
        resolvedSubs.value = emptyList()
        rawResolvedSubs.value = emptyList()
        val localItems = if (req.streamUrl.startsWith("file:", ignoreCase = true)) {
            withContext(Dispatchers.IO) { loadLocalSubtitles(context, req) }
        } else emptyList()

        if (disposed.get()) { initialSubsSignal.complete(Unit); return }

        val initialNetworkItems = if (subResolveAll.value) subs
            else initialSubtitleSubset(subs, addedSubs.value, settings.subtitleLanguages)
        // With 8 candidates and 3 kept by the subset, this becomes true, which lets the
        // picker-driven reload tick ask for the full set.
        subsCapped.value = initialNetworkItems.size < subs.size
        val initialNetworkSubs = if (initialNetworkItems.isEmpty()) emptyList()
            else resolveSubtitleFiles(initialNetworkItems, context.cacheDir, req.headers, req.streamUrl, isTv)

        // Reconferência: o usuário pode ter trocado de título durante o IO acima.
        if (currentRequest.value != req || disposed.get()) { initialSubsSignal.complete(Unit); return }

        // Sem legendas resolvidas nem locais: busca online (Plavio + repositório),
        // descartando URLs repetidas ou já conhecidas. Falhas resultam em lista vazia.
        var subs2 = initialNetworkSubs
        // The online fallback runs only when nothing resolved, no local file exists, auto-fetch is
        // enabled, the stream is not live and an IMDb id is known.
        if (subs2.isEmpty() && localItems.isEmpty()
            && settings.subtitleAutoFetchOnline && !req.isLive && !req.imdbId.isNullOrBlank()) {
            val newApi = runCatching {
                val newSubs = PlavioSubsClient.fetch(repository.api, req.type, req.imdbId!!, req.season, req.episode)
                val siteSubs = repository.searchSubtitles(req.type, req.imdbId!!)
                (newSubs + siteSubs).distinctBy { it.url }
                    .filter { candidate -> subs.none { old -> old.url == candidate.url } }
            }.getOrElse { emptyList() }
            // Results are dropped if the title changed or the screen was disposed while fetching.
            if (newApi.isNotEmpty() && currentRequest.value == req && !disposed.get()) {
                val deferredNetwork = if (subResolveAll.value) newApi
                    else initialSubtitleSubset(newApi, emptyList(), settings.subtitleLanguages)
                // This only sets the flag and never clears a true value left by the first pass.
                if (deferredNetwork.size < newApi.size) subsCapped.value = true
                subs2 = resolveSubtitleFiles(deferredNetwork, context.cacheDir, req.headers, req.streamUrl, isTv)
            }
        }

        if (currentRequest.value != req || disposed.get()) { initialSubsSignal.complete(Unit); return }
        val allSubs = localItems + subs2
        // Having no candidates at all is not an error; only candidates that all failed to resolve
        // are.
        subLoadError.value = allSubs.isEmpty() && subs.isNotEmpty()
        rawResolvedSubs.value = allSubs
        // A later shift run increments the counter, so this run's result is discarded by the check
        // below.
        val reqShiftGeneration = subtitleShiftGeneration.incrementAndGet()
        val shifted = withContext(Dispatchers.IO) {
            shiftedSubtitles(allSubs, context, settings, subOffsetOverrideMs)
        }
        if (currentRequest.value == req && subtitleShiftGeneration.get() == reqShiftGeneration && !disposed.get()) {
            resolvedSubs.value = shifted
        }
        // Completed here and on every early return, so callers awaiting the first load never hang.
        initialSubsSignal.complete(Unit)
}
