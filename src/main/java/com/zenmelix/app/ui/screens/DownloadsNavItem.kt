/*
 * Shows a navigation row for downloads with fixed title and subtitle text. It hands
 * onGoToDownloads straight through as the click handler and ignores the LazyItemScope argument.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable

internal class DownloadsNavItem(
    private val onGoToDownloads: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsNavRow(Icons.Filled.Download, "Downloads", "Your downloaded movies and shows", onGoToDownloads)
    }
}
