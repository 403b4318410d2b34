/*
 * Renders the settings hub. SettingsScreen receives the shared repository, a theme-change callback
 * supplied by the caller, and eleven navigation callbacks, each pushing one fixed route onto the
 * controller. Choosing an item leaves settings beneath the new destination, so popping from there
 * returns here.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.SettingsScreen

class SettingsEntry(
    private val repository: StreamRepository,
    private val onThemeChanged: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each callback is remembered with navController as its key, so SettingsScreen sees stable
        // lambdas across recompositions. Route strings must match destinations registered in the
        // NavHost graph, because NavController.navigate throws IllegalArgumentException for an
        // unknown route.
        val onAddons: () -> Unit = remember(navController) { { navController.navigate("addons") } }
        val onPlaybackSettings: () -> Unit = remember(navController) { { navController.navigate("playback_settings") } }
        val onSubtitleSettings: () -> Unit = remember(navController) { { navController.navigate("subtitle_settings") } }
        val onAppearanceSettings: () -> Unit = remember(navController) { { navController.navigate("appearance_settings") } }
        val onStreamsSettings: () -> Unit = remember(navController) { { navController.navigate("streams_settings") } }
        val onAbout: () -> Unit = remember(navController) { { navController.navigate("about") } }
        val onFeedback: () -> Unit = remember(navController) { { navController.navigate("feedback") } }
        val onAccount: () -> Unit = remember(navController) { { navController.navigate("account") } }
        val onIntegrations: () -> Unit = remember(navController) { { navController.navigate("integrations") } }
        val onDownloads: () -> Unit = remember(navController) { { navController.navigate("downloads") } }
        val onNotificationsSettings: () -> Unit = remember(navController) { { navController.navigate("notifications_settings") } }

        // Arguments are passed by name, so reordering SettingsScreen's parameters cannot silently
        // swap two callbacks of the same type.
        SettingsScreen(
            repository = repository,
            onThemeChanged = onThemeChanged,
            onAddons = onAddons,
            onPlaybackSettings = onPlaybackSettings,
            onSubtitleSettings = onSubtitleSettings,
            onAppearanceSettings = onAppearanceSettings,
            onStreamsSettings = onStreamsSettings,
            onAbout = onAbout,
            onFeedback = onFeedback,
            onAccount = onAccount,
            onIntegrations = onIntegrations,
            onDownloads = onDownloads,
            onNotificationsSettings = onNotificationsSettings,
        )
    }
}
