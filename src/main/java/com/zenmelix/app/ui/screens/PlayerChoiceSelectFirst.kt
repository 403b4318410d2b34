package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.PlayerChoice

// Marks the tapped player choice as selected.
private fun setSelectedPlayerChoice(
    selected: MutableState<PlayerChoice>,
    choice: PlayerChoice
) {
    // Any composable reading selected.value recomposes after this write.
    selected.value = choice
}
