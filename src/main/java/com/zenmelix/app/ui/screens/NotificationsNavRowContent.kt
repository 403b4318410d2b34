/*
 * Shows the notifications navigation row and passes onGoToNotifications straight through as the
 * click handler. Unlike the other navigation rows here, it sets showSubBelow to true.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable

internal class NotificationsNavRowContent(private val onGoToNotifications: () -> Unit) {
    @Composable
    operator fun invoke() {
        SettingsNavRow(
            icon = Icons.Filled.Notifications,
            title = "Notifications",
            subtitle = "Episodes, movies, app updates & downloads",
            onClick = onGoToNotifications,
            showSubBelow = true,
        )
    }
}
