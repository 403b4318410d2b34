/*
 * Renders a settings group with one toggle for new-episode notifications inside a lazy list item.
 * Each flip saves the choice in SettingsStore and copies it into episodeNotifs, which the row
 * reads as its checked value. Turning it on also calls EpisodeNotifications.ensureScheduled and
 * then requestPermissionIfNeeded. Turning it off calls EpisodeNotifications.cancel, so the stored
 * flag and the scheduled work change together.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.notifications.EpisodeNotifications

// Settings card holding the new-episodes toggle; turning it on schedules the
// episode checks and asks for the notification permission.
internal class EpisodeNotificationsItem(
    private val settings: SettingsStore,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val episodeNotifs: MutableState<Boolean>,
    private val permissionGranted: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup({
            // Remembered against settings, context and the launcher, so the handler is rebuilt
            // only when one of those changes.
            val setEpisodes = remember(settings, context, permissionLauncher) {
                { on: Boolean ->
                    settings.episodeNotifications = on
                    episodeNotifs.value = on
                    if (on) {
                        // Scheduling runs before the permission request, so it cannot depend on
                        // that request's result.
                        EpisodeNotifications.ensureScheduled(context)
                        requestPermissionIfNeeded(permissionLauncher, permissionGranted)
                    } else {
                        EpisodeNotifications.cancel(context)
                    }
                }
            }
            SettingsToggleRow(
                icon = Icons.Filled.Notifications, title = "New episodes",
                subtitle = "For series you follow — the bell on each series page picks which ones.",
                checked = episodeNotifs.value, onCheckedChange = setEpisodes,
                false,
            )
        })
    }
}
