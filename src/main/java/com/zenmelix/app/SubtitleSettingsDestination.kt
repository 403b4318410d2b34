/*
 * Shows the subtitle settings screen with the shared repository. Back pops the back stack, and a
 * request to open integrations pushes the "integrations" route.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.SubtitleSettingsScreen

/** Composes [SubtitleSettingsScreen]. */
class SubtitleSettingsDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The push leaves this entry underneath, so going back from integrations lands on subtitle
        // settings again.
        SubtitleSettingsScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onOpenIntegrations = { navController.navigate("integrations") }
        )
    }
}
