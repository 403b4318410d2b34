package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Stores every argument of a settings toggle row (settingsEntry) so invoke can compose it again.
 */
class SettingsToggleRowRecompose(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val checked: Boolean,
    private val onClick: (Any) -> Any,
    private val enabled: Boolean,
    private val changed: Int,
    private val changed1: Int,
) {
  @Composable
  operator fun invoke() {
    SettingsToggleRow(
        icon, title, subtitle, checked, { onClick(it) }, enabled,
    )
  }
}
