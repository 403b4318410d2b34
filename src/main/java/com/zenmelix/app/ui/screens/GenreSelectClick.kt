package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

/** Tapping a genre chip selects that genre; tapping the selected one clears the filter. */
internal class GenreSelectClick(
    private val genre: String,
    private val selectedGenre: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedGenre.value = if (selectedGenre.value == genre) null else genre
    }
}
