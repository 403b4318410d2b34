/*
 * Loads streams for one video, and each state write checks the generation so a newer request is
 * not overwritten. Each non-empty emission shows content, starts a probe pick and may fire a
 * pending autoplay. If nothing arrives, one retry runs after 1500 ms and then an error is shown,
 * and after success the loadingMore flag is cleared.
 */
package com.zenmelix.app.ui.screens

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

suspend fun DetailViewModel.loadStreamsAction(gen: Int, type: String, videoId: String) {
    if (gen == streamsGeneration) setStreamsState(StreamsUiState.Loading)
    // Set by any non-empty emission, and it decides the retry, the error and the cleanup.
    var gotAny = false
    suspend fun collectOnce() {
        repo.streamResultsFlow(type, videoId).collect { results ->
            if (results.streams.isNotEmpty()) {
                gotAny = true
                if (gen == streamsGeneration) {
                    setStreamsState(StreamsUiState.Content(results.streams, results.subtitles, loadingMore = true))
                }
                maybeProbePick(results.streams)
                if (pendingAutoPlay) {
                    // Cleared before playing so later emissions don't start playback again.
                    pendingAutoPlay = false
                    playBestOrFirst()
                }
            }
        }
    }
    try {
        collectOnce()
        // Nothing arrived: retry once after a short delay.
        var attempts = 0
        while (!gotAny && attempts < 1) {
            attempts++
            delay(attempts * 1500L)
            collectOnce()
        }
        if (gotAny && gen == streamsGeneration) {
            (streamsState as? StreamsUiState.Content)?.let {
                if (it.loadingMore) setStreamsState(it.copy(loadingMore = false))
            }
        }
        if (!gotAny && gen == streamsGeneration) {
            setStreamsState(StreamsUiState.Error("No stream available"))
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation doesn't become an error state.
        throw e
    } catch (e: Exception) {
        // A failure after content arrived, or for a stale generation, keeps the current state.
        if (gotAny || gen != streamsGeneration) {
            if (gotAny && gen == streamsGeneration) {
                (streamsState as? StreamsUiState.Content)?.let {
                    if (it.loadingMore) setStreamsState(it.copy(loadingMore = false))
                }
            }
            return
        }
        setStreamsState(StreamsUiState.Error(e.message ?: "Couldn't load sources"))
    }
}
