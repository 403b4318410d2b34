/*
 * Sets a fixed no-title-info message as the subtitle search error, through setSubSearchError.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun reportMissingTitleInfo(subSearchError: MutableState<String?>) {
    setSubSearchError(subSearchError, "No title info available for subtitle search.")
}
