/*
 * Holds a tab's navigation route, its visible label and its icon.
 */
package com.zenmelix.app.ui.tv

import androidx.compose.ui.graphics.vector.ImageVector

data class TvTab(
    val route: String,
    val label: String,
    val icon: ImageVector
)
