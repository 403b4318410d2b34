/*
 * Models what the live screen shows: loading, nothing found, a failure message, or loaded rows.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CatalogRow

sealed interface LiveUiState {
    data object Loading : LiveUiState
    data object Empty : LiveUiState
    data class Error(val message: String) : LiveUiState
    /**
     * Errors may sit alongside rows, so failures still show content.
     */
    data class Content(
        val rows: List<CatalogRow>,
        val m3uRows: List<CatalogRow>,
        val playlists: List<String>,
        val m3uErrors: List<String> = emptyList()
    ) : LiveUiState
}
