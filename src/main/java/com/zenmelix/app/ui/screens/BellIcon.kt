package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary

// Bell icon reflecting `bellOn`: filled and accent-tinted when episode
// notifications are on, outlined and secondary-tinted when off.
@Composable
private fun BellIcon(bellOn: Boolean) {
    // The content description follows the state, so accessibility services announce whether
    // notifications are on or off, not only that a bell is shown.
    Icon(
        imageVector = if (bellOn) Icons.Filled.Notifications
        else Icons.Outlined.Notifications,
        contentDescription = if (bellOn) "Episode notifications on" else "Episode notifications off",
        tint = if (bellOn) LocalPalette.current.accent else textSecondary,
    )
}
