/*
 * Starts an asynchronous trailer resolve and returns at once; onPlayTrailer runs later, inside the
 * launched coroutine. The two caller-owned MutableState flags are shared with the UI:
 * resolvingState blocks overlapping resolves, and trailerUnavailableState is cleared at the start
 * and set when no selection arrives.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.TrailerResolver
import com.zenmelix.app.data.TrailerStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Resolves the trailer's playback streams and hands them to onPlayTrailer.
// Ignored while a resolve is already running; flags the trailer unavailable on timeout or failure.
fun playTrailer(
    scope: CoroutineScope,
    resolvingState: MutableState<Boolean>,
    trailerUnavailableState: MutableState<Boolean>,
    onPlayTrailer: (PlaybackRequest) -> Unit,
    meta: MetaDetail,
    trailer: TrailerStream,
) {
    // Delegation makes these writes go straight to the caller's state objects, so the UI observes
    // them.
    var resolving by resolvingState
    var trailerUnavailable by trailerUnavailableState
            // The check and the set happen synchronously, before launch, so a second call made
            // before the coroutine starts is still rejected.
            if (resolving) return
            resolving = true
            trailerUnavailable = false
            scope.launch {
                try {
                    // The timeout is 30,000 ms (30 seconds). When it expires, this yields null and
                    // the else branch runs.
                    val selection = withTimeoutOrNull(30_000) {
                        TrailerResolver.resolvePlayback(trailer.ytId)
                    }
                    if (selection != null) {
                        onPlayTrailer(
                            PlaybackRequest(
                                streamUrl = selection.videoUrl,
                                title = "${meta.name} — Trailer",
                                poster = meta.background ?: meta.poster,
                                videoId = "trailer_${trailer.ytId}",
                                isMovie = meta.type == "movie",
                                type = meta.type,
                                streamLabel = "TRAILER",
                                // Separate audio stream that goes with the resolved video stream.
                                mergeAudioUrl = selection.audioUrl,
                                metaId = meta.id,
                                isTrailer = true,
                            )
                        )
                    } else {
                        trailerUnavailable = true
                    }
                } finally {
                    // Clearing this in finally means an exception or cancellation still releases
                    // the guard. Without it, every later call would return early.
                    resolving = false
                }
            }
}
