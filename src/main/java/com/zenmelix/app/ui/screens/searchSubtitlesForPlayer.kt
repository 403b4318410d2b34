package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Searches subtitles for the current title and publishes those not already loaded (by URL).
// The loading flag is always cleared when the search ends.
suspend fun searchSubtitlesForPlayer(
    imdb: String?,
    isMovie: Boolean,
    repository: StreamRepository,
    subSearchError: MutableState<String?>,
    existingUrls: Set<String>,
    subSearchResults: MutableState<List<Subtitle>>,
    subSearchLoading: MutableState<Boolean>,
) {
    try {
        try {
            // A null or blank id skips the repository call and goes straight to the error update.
            if (!imdb.isNullOrBlank()) {
                val type = if (isMovie) "movie" else "series"
                val res = repository.searchSubtitles(type, imdb)
                // Only drops URLs already loaded; duplicates within this result list are kept.
                val filtered = res.filter { it.url !in existingUrls }
                // State writes happen on the main dispatcher; the search itself runs on the
                // caller's context.
                withContext(Dispatchers.Main) { showSubtitleResults(filtered, subSearchResults, subSearchError) }
            } else {
                withContext(Dispatchers.Main) { reportMissingTitleInfo(subSearchError) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { subtitleSearchFailed(e, subSearchError) }
        }
    } finally {
        // NonCancellable so this assignment can't be skipped if this coroutine is cancelled while
        // suspended in searchSubtitles() (zombie spinner).
        withContext(Dispatchers.Main + NonCancellable) { endSubtitleSearch(subSearchLoading) }
    }
}
