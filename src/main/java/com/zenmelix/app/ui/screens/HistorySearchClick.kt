package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

/** Tapping a recent-search chip puts that entry back into the search field. */
internal class HistorySearchClick(
    private val entry: String,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        query.value = entry
    }
}
