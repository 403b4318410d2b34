/*
 * Renders a settings group with one toggle for release notifications on watchlisted movies, shown
 * inside a lazy list item. A flip saves the choice in SettingsStore and then writes movieNotifs,
 * which sets the row's checked value on the next recomposition. Turning it on calls
 * MovieNotifications.ensureScheduled followed by requestPermissionIfNeeded. Turning it off calls
 * MovieNotifications.cancel, keeping the scheduled work in step with the saved flag.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.notifications.MovieNotifications

// Settings card holding the movie-release toggle; turning it on schedules the
// release checks and asks for the notification permission.
internal class MovieNotificationsItem(
    private val settings: SettingsStore,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val movieNotifs: MutableState<Boolean>,
    private val permissionGranted: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup({
            val setMovies = remember(settings, context, permissionLauncher) {
                { on: Boolean ->
                    settings.movieNotifications = on
                    // Writing this state is what makes the toggle show its new position, because
                    // checked reads it.
                    movieNotifs.value = on
                    if (on) {
                        MovieNotifications.ensureScheduled(context)
                        requestPermissionIfNeeded(permissionLauncher, permissionGranted)
                    } else {
                        // This path makes no permission call; it only cancels the scheduled work.
                        MovieNotifications.cancel(context)
                    }
                }
            }
            SettingsToggleRow(
                icon = Icons.Filled.Movie, title = "New movie releases",
                subtitle = "When a watchlisted movie is released",
                checked = movieNotifs.value, onCheckedChange = setMovies,
                false,
            )
        })
    }
}
