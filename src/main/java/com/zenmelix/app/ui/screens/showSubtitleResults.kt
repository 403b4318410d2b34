/*
 * Stores the subtitle search results, then also sets an error message when the list is empty.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.Subtitle

internal suspend fun showSubtitleResults(
    results: List<Subtitle>,
    subSearchResults: MutableState<List<Subtitle>>,
    subSearchError: MutableState<String?>,
) {
    setSubSearchResults(subSearchResults, results)
    // An empty list is still stored first, so the error shows alongside no results.
    if (results.isEmpty()) {
        setSubSearchError(subSearchError, "No subtitles found for this title.")
    }
}
