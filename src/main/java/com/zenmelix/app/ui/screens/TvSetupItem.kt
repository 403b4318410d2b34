package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The TV setup card item, with the [onGoToTvSetup] handler passed through.
 */
@Composable
internal fun LazyItemScope.AddonsTvSetupItem(onGoToTvSetup: () -> Unit) {
    // This is a pure pass-through with no state of its own.
    TvSetupCard(onGoToTvSetup = onGoToTvSetup)
}
