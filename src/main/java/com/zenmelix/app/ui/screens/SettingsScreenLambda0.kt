package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function2

/**
 * Stores every argument of settingsEntry so invoke can call it again with a new Composer and the
 * int passed as p2.
 */
class SettingsScreenLambda0(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val checked: Boolean,
    private val onClick: (Any) -> Any,
    private val enabled: Boolean,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(p1: Composer, p2: Int) {
    settingsEntry(
        icon, title, subtitle, checked, onClick, enabled, changed, changed1, p1,
        p2,
    )
  }
}
