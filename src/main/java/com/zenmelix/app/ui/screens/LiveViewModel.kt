/*
 * Loads live channels into Compose-observed state: cached TV rows show first, then TV and M3U rows
 * fetched in parallel replace them. The init block starts a load, and calls made while one runs
 * are ignored. Failures keep shown content with an appended notice, or else become an error.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenmelix.app.data.StreamRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class LiveViewModel(private val repository: StreamRepository) : ViewModel() {
    private var loadJob: Job? = null

    var uiState by mutableStateOf<LiveUiState>(LiveUiState.Loading)
        private set

    init { load() }

    fun load() {
        // Skip while a load is active so two jobs never race to write uiState.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            try {
                val previous = uiState as? LiveUiState.Content
                // Show cached rows right away while fresh data loads
                val cached = repository.loadTvRowsCached()
                val playlists = repository.settings.m3uPlaylists
                // Keeps previous M3U rows so the cached view doesn't drop them; with no cache and
                // no prior content, show Loading.
                if (cached.isNotEmpty()) uiState = LiveUiState.Content(cached, previous?.m3uRows.orEmpty(), playlists)
                else if (previous == null) uiState = LiveUiState.Loading
                // coroutineScope waits for both fetches; if either throws, the other is cancelled
                // and the exception reaches the catch below.
                val (tvRows, m3u) = coroutineScope {
                    val tv = async { repository.loadTvRows() }
                    val m3uResult = async { repository.loadM3uRows() }
                    tv.await() to m3uResult.await()
                }
                // When both sources are empty, M3U errors joined by newlines become Error; with no
                // errors the state is Empty.
                uiState = if (tvRows.isEmpty() && m3u.rows.isEmpty()) {
                    if (m3u.errors.isNotEmpty()) LiveUiState.Error(m3u.errors.joinToString("\n")) else LiveUiState.Empty
                } else LiveUiState.Content(tvRows, m3u.rows, playlists, m3u.errors)
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                uiState = (uiState as? LiveUiState.Content)?.copy(m3uErrors = (uiState as? LiveUiState.Content)?.m3uErrors.orEmpty() + "Live refresh failed; showing saved channels. Retry to refresh.") ?: LiveUiState.Error("Couldn't load live channels. Please retry.")
            }
        }
    }

    fun toggleFavorite(key: String) {
        repository.toggleLiveFavorite(key)
    }
}
