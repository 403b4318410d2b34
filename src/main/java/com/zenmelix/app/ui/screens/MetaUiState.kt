/*
 * Models a detail screen as exactly one state: loading, loaded MetaDetail content, or an error
 * message.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.MetaDetail

sealed interface MetaUiState {
    data object Loading : MetaUiState
    data class Content(val meta: MetaDetail) : MetaUiState
    data class Error(val message: String) : MetaUiState
}
