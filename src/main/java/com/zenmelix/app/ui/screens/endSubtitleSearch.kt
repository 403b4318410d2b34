/*
 * Passes false to setSubSearchLoading for the given loading state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun endSubtitleSearch(subSearchLoading: MutableState<Boolean>) {
    setSubSearchLoading(subSearchLoading, false)
}
