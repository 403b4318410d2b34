/*
 * Renders the notifications row of a settings lazy list as a SettingsNavRow. Tapping the row runs
 * the navigation callback the caller supplied.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable

internal class NotificationsNavItem(
    private val onGoToNotifications: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The callback is passed through as it is, so no new lambda is built on each composition.
        SettingsNavRow(
            icon = Icons.Filled.Notifications,
            title = "Notifications",
            subtitle = "Episodes, movies, app updates & downloads",
            onClick = onGoToNotifications,
        )
    }
}
