package com.zenmelix.app.ui.screens

import android.Manifest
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

    // Read once when the screen enters composition and afterwards changed only by the launcher
    // result. Below Android 13 it starts as true, so nothing ever asks for permission there.
    var permissionGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
        )
    }

    // The result callback writes the state, so every group that takes permissionGranted recomposes
    // with the user's answer.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionGranted = granted
    }

    var updateCheckEnabled by remember {
        mutableStateOf(UpdateChecker.isAutoCheckEnabled(appContext))
    }
    // These start from the stored settings once. Each change callback below writes both the local
    // state and the setting, keeping the two in step without reading settings again.
    var episodeNotifications by remember { mutableStateOf(settings.episodeNotifications) }
    var movieNotifications by remember { mutableStateOf(settings.movieNotifications) }
    var downloadFinishedNotifications by remember { mutableStateOf(settings.downloadFinishedNotifications) }

    // Runtime notification permission only exists from Android 13 on
    fun requestPermissionIfNeeded() {
        // A request is made only when the permission is still missing, so tapping the item after a
        // grant launches nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissionGranted) {
            requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    GlowBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // Fixed keys keep each item's identity and remembered state stable across
            // recompositions.
            item(key = "header") {
                NotificationsHeader(onBack = onBack)
            }

            item(key = "permission") {
                PermissionItem(
                    permissionGranted = permissionGranted,
                    onRequestPermission = { requestPermissionIfNeeded() },
                    context = context
                )
            }

            item(key = "app_header") { AppSectionHeader() }
            item(key = "app_group") {
                // The toggle updates the local state first so the switch redraws at once, then
                // saves the choice through UpdateChecker with the application context.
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
                SeriesGroupItem(
                    episodeNotifications = episodeNotifications,
                    onEpisodeNotificationsChanged = { episodeNotifications = it; settings.episodeNotifications = it },
                    context = context,
                    requestPermission = requestPermission,
                    permissionGranted = permissionGranted
                )
            }

            item(key = "movies_header") { MoviesSectionHeader() }
            item(key = "movies_group") {
                MoviesGroupItem(
                    movieNotifications = movieNotifications,
                    onMovieNotificationsChanged = { movieNotifications = it; settings.movieNotifications = it },
                    context = context,
                    requestPermission = requestPermission,
                    permissionGranted = permissionGranted
                )
            }

            item(key = "downloads_header") { DownloadsSectionHeader() }
            item(key = "downloads_group") {
                DownloadsGroupItem(
                    downloadFinishedNotifications = downloadFinishedNotifications,
                    onDownloadFinishedChanged = { downloadFinishedNotifications = it; settings.downloadFinishedNotifications = it },
                    requestPermission = requestPermission,
                    permissionGranted = permissionGranted
                )
            }

            item(key = "footer") { FooterItem() }
        }
    }
}
