package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.ui.components.ErrorState

/** Error placeholder shown when there is nothing to play. */
@Composable
internal fun BoxScope.NothingToPlay(onBack: () -> Unit) {
    // Fixed message; onBack is handed to ErrorState unchanged.
    ErrorState("Nothing to play.", onBack)
}
