/*
 * Builds the notification settings screen as one lazy list of keyed items: a top header, the
 * permission row, then app, series, movie and download sections and a footer. The screen
 * composable owns the shared state: whether notifications may be posted, and one remembered flag
 * per notification kind, each read once from the repository's settings. A single permission
 * launcher is created here and passed to the permission row and to every section item. Its
 * callback writes the answer into the shared granted state, so every row that reads it recomposes
 * with the new value.
 */
package com.zenmelix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import com.zenmelix.app.ui.theme.textSecondary
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.update.UpdateChecker
import com.zenmelix.app.ui.components.GlowBackground

@Composable
fun NotificationsScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    val settings = repository.settings
    val context = LocalContext.current
    val appContext = context.applicationContext

    // Remembered without keys, so it is computed once when the screen enters composition. Below
    // Android 13 it starts true. Within this file only the launcher callback changes it
    // afterwards.
    val permissionGranted = remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
        )
    }

    // The launcher is registered on every composition, not only when asking. Its result replaces
    // the granted flag, so a refusal sets it back to false.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionGranted.value = granted
    }

    // Delegated with by so the toggle's lambda can assign it directly. The initial value comes
    // from UpdateChecker rather than the repository's settings.
    var updateCheckEnabled by remember {
        mutableStateOf(UpdateChecker.isAutoCheckEnabled(appContext))
    }
    // These three states are handed on as MutableState objects, so the section items can both read
    // and change them.
    val episodeNotifications = remember { mutableStateOf(settings.episodeNotifications) }
    val movieNotifications = remember { mutableStateOf(settings.movieNotifications) }
    val downloadFinishedNotifications = remember { mutableStateOf(settings.downloadFinishedNotifications) }

    // Runtime notification permission only exists from Android 13 on
    fun requestPermissionIfNeeded() {
        // Delegates to the top-level helper with this screen's launcher and granted state.
        requestPermissionIfNeeded(requestPermission, permissionGranted)
    }

    GlowBackground {
        // Every item has a fixed key, so the list keeps each item's state even if items are added
        // or reordered.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item(key = "header") {
                NotificationsHeader(onBack = onBack)
            }

            item(key = "permission") {
                // Receives the plain Boolean read from the state. Reading it here makes this item
                // recompose when the launcher reports a result.
                PermissionItem(
                    permissionGranted = permissionGranted.value,
                    onRequestPermission = { requestPermissionIfNeeded() },
                    context = context
                )
            }

            item(key = "app_header") { AppSectionHeader() }
            item(key = "app_group") {
                // The local state is set before it is persisted, so the switch moves at once.
                // Check now calls UpdateChecker directly and leaves the toggle as it is.
                AppGroupItem(
                    updateCheckEnabled = updateCheckEnabled,
                    onUpdateCheckChanged = { enabled ->
                        updateCheckEnabled = enabled
                        UpdateChecker.setAutoCheckEnabled(appContext, enabled)
                    },
                    onCheckNow = { UpdateChecker.checkNow(appContext) }
                )
            }

            item(key = "series_header") { SeriesSectionHeader() }
            item(key = "series_group") {
                // Turning the toggle on schedules the new-episode checks, turning it off cancels them.
                with(EpisodeNotificationsItem(settings, context, requestPermission, episodeNotifications, permissionGranted)) { invoke() }
            }

            item(key = "movies_header") { MoviesSectionHeader() }
            item(key = "movies_group") {
                // Same pattern as the series group: the item object is built from the settings,
                // context, launcher and the movie and permission states, then invoked inside the
                // item.
                with(MovieNotificationsItem(settings, context, requestPermission, movieNotifications, permissionGranted)) { invoke() }
            }

            item(key = "downloads_header") { DownloadsSectionHeader() }
            item(key = "downloads_group") {
                // Unlike the series and movie items, this one is built without a context.
                with(DownloadNotificationsItem(settings, requestPermission, downloadFinishedNotifications, permissionGranted)) { invoke() }
            }

            item(key = "footer") { FooterItem() }
        }
    }
}

/**
 * Asks for the notification permission when it is still missing; below Android 13 there is no
 * runtime permission and nothing is asked. The answer arrives in the launcher's callback.
 */
internal fun requestPermissionIfNeeded(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
) {
    // Both conditions must hold. On older versions, or once granted, nothing is launched and no
    // dialog appears. The result then arrives only through the launcher's callback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissionGranted.value) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Only this top header is given the back callback. The section headers below pass a title alone.
 */
@Composable
private fun NotificationsHeader(onBack: () -> Unit) =
    SettingsSectionHeader("Notifications", onBack = onBack)

/**
 * Whether the app may post notifications. Without the permission a tap asks for it; once it has
 * been refused for good the system asks no more, so the row also opens the app's notification
 * settings.
 */
@Composable
private fun PermissionItem(permissionGranted: Boolean, onRequestPermission: () -> Unit, context: Context) {
    SettingsGroup {
        if (permissionGranted) {
            SettingsStaticRow(
                icon = Icons.Filled.NotificationsActive,
                title = "Notifications are allowed",
                subtitle = "Choose below what the app tells you about",
            )
        } else {
            SettingsNavRow(
                icon = Icons.Filled.NotificationsOff,
                title = "Allow notifications",
                subtitle = "Needed for every notification below",
                onClick = onRequestPermission,
            )
            // Both request rows show only while the permission is missing. They disappear once the
            // granted state turns true.
            SettingsNavRow(
                icon = Icons.Filled.NotificationsOff,
                title = "Open system settings",
                subtitle = "If Android no longer asks, allow them there",
                onClick = {
                    runCatching {
                        // runCatching swallows any exception from startActivity, such as no
                        // activity handling the intent, so a failed tap does nothing.
                        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not
                        // an activity.
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun AppSectionHeader() = SettingsSectionHeader("App")

/** The update check: a daily automatic check that can notify, and a check right now. */
@Composable
private fun AppGroupItem(
    updateCheckEnabled: Boolean,
    onUpdateCheckChanged: (Boolean) -> Unit,
    onCheckNow: () -> Unit,
) {
    SettingsGroup(
        {
            // checked follows the caller's state, not the persisted value. A change only shows
            // after onUpdateCheckChanged updates that state.
            SettingsToggleRow(
                icon = Icons.Filled.SystemUpdate,
                title = "App updates",
                subtitle = "Check for a new version and tell me when there is one",
                checked = updateCheckEnabled,
                onCheckedChange = onUpdateCheckChanged,
            )
        },
        {
            SettingsNavRow(
                icon = Icons.Filled.Update,
                title = "Check now",
                subtitle = "Look for an update right away",
                onClick = onCheckNow,
            )
        },
    )
}

@Composable
private fun SeriesSectionHeader() = SettingsSectionHeader("Series")

@Composable
private fun MoviesSectionHeader() = SettingsSectionHeader("Movies")

@Composable
private fun DownloadsSectionHeader() = SettingsSectionHeader("Downloads")

@Composable
private fun FooterItem() {
    // Static text. Nothing in this file sets or reads how often the checks run.
    Text(
        "New episodes and releases are checked about twice a day while the device is online.",
        color = textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
    )
}
