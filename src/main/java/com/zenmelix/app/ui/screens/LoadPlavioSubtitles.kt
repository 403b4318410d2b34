/*
 * Fetches external subtitles for the current playback request and drops any already on the
 * request. It orders the rest by the preferred subtitle languages, publishes them to state, and
 * stores an automatic pick. The request is read before the fetch and again after it.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlavioSubsClient
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.autoPickSubtitleIndex
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun loadPlavioSubtitles(
    repository: StreamRepository,
    disposed: AtomicBoolean,
    settings: SettingsStore,
    currentRequest: MutableState<PlaybackRequest>,
    plavioSubs: MutableState<List<Subtitle>>,
    plavioAutoSub: MutableState<Subtitle?>,
) {
    val req = readRequest(currentRequest)
    // Live streams, trailers and local file: URLs get no external subtitles.
    if (req.isLive || req.isTrailer || req.streamUrl.startsWith("file:", ignoreCase = true)) return
    // The fetch is keyed on the IMDb id, so a missing or blank id ends the load.
    val imdb = req.imdbId?.takeIf { it.isNotBlank() } ?: return

    // Fetch external subtitles for this title by its IMDb id.
    val plavioList = PlavioSubsClient.fetch(
        repository.api, req.type, imdb, req.season, req.episode,
    )
    if (plavioList.isEmpty()) return
    // Drop the result if the request changed or the screen went away meanwhile.
    if (readRequest(currentRequest) != req || disposed.get()) return
    // Entries whose URL matches a subtitle already on the request are dropped so none is listed
    // twice.
    val subs = plavioList.filter { alt -> req.subtitles.none { it.url == alt.url } }
    // With no preferred languages set, the fetch order is kept.
    val ordered = if (settings.subtitleLanguages.isNotEmpty()) {
        subs.sortedWith(subtitleLanguageComparator(settings.subtitleLanguages))
    } else subs
    setPlavioSubs(plavioSubs, ordered)
    val pick = autoPickSubtitleIndex(
        ordered,
        languages = settings.subtitleLanguages,
        defaultMode = settings.subtitleDefaultMode,
        preferSdh = settings.subtitlePreferSdh,
        forcedAutoShow = settings.subtitleForcedAutoShow,
    )
    // A negative index means no automatic pick, so plavioAutoSub is left as it was.
    if (pick >= 0) setPlavioAutoSub(plavioAutoSub, ordered[pick])
}
