/*
 * Models the home screen as loading, content rows with a refreshing flag, an error message, or
 * empty.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CatalogRow

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Content(val rows: List<CatalogRow>, val refreshing: Boolean = false) : HomeUiState
    data class Error(val message: String) : HomeUiState
    data object Empty : HomeUiState
}
