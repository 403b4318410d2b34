/*
 * Sets the subtitle search error to the exception's message, or a fixed fallback when it is null.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun subtitleSearchFailed(
    e: Exception,
    subSearchError: MutableState<String?>,
) {
    setSubSearchError(subSearchError, e.message ?: "Subtitle search failed.")
}
