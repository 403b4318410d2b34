/*
 * Four mutually exclusive UI states: loading, idle, loaded streams with their subtitles and a
 * loadingMore flag that defaults to false, or an error with a message.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.Subtitle

sealed interface StreamsUiState {
    data object Loading : StreamsUiState
    data object Idle : StreamsUiState
    data class Content(
        val streams: List<StreamItem>,
        val subtitles: List<Subtitle>,
        val loadingMore: Boolean = false,
    ) : StreamsUiState
    data class Error(val message: String) : StreamsUiState
}
