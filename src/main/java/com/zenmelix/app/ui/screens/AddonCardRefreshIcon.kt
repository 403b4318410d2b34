/*
 * Swaps the add-on card's refresh icon for the orbiting-dots spinner, driven only by the
 * refreshing flag the caller passes in.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.theme.textSecondary

/** Refresh icon — shows the orbiting-dots spinner while refreshing. */
@Composable
internal fun AddonCardRefreshIcon(
    refreshing: Boolean,
) {
    if (refreshing) {
        // The spinner is sized 24 dp, the default Material icon size, so the card's layout does
        // not shift when the two swap.
        OrbitDots(modifier = Modifier.size(24.dp))
    } else {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Refresh",
            tint = textSecondary,
        )
    }
}
