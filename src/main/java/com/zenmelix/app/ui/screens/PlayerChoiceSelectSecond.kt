package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlayerChoice

// Marks the tapped player choice as selected.
private fun setSelectedPlayerChoice(
    selected: MutableState<PlayerChoice>,
    choice: PlayerChoice
) {
    // File-private, so an identically named function in another file still compiles.
    selected.value = choice
}
