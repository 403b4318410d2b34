/*
 * Renders a settings group with one toggle for download-finished notifications, invoked inside a
 * lazy list item. Flipping the toggle saves the choice to SettingsStore and updates the shared
 * Boolean state that the row reads back. When the toggle is turned on, it also passes the launcher
 * and the granted state to requestPermissionIfNeeded.
 */
package com.zenmelix.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

// Settings card holding the download-finished toggle; turning it on asks for
// the notification permission.
internal class DownloadNotificationsItem(
    private val settings: SettingsStore,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val downloadDone: MutableState<Boolean>,
    private val permissionGranted: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup({
            // Keyed on settings and the launcher, so the same handler survives recompositions and
            // is rebuilt only when one of them changes.
            val setDownloadDone = remember(settings, permissionLauncher) {
                { on: Boolean ->
                    settings.downloadFinishedNotifications = on
                    downloadDone.value = on
                    // Only turning the toggle on leads to a permission request; turning it off
                    // leaves the permission state alone.
                    if (on) requestPermissionIfNeeded(permissionLauncher, permissionGranted)
                }
            }
            SettingsToggleRow(
                icon = Icons.Filled.Download, title = "Download finished",
                subtitle = "Notify when a download completes",
                checked = downloadDone.value, onCheckedChange = setDownloadDone,
                false,
            )
        })
    }
}
