/*
 * Shows the playback settings screen with the shared repository and pops the back stack when the
 * screen asks to leave.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.PlaybackSettingsScreen

/** Composes [PlaybackSettingsScreen]. */
class PlaybackSettingsDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    /**
     * The class keeps no state of its own, so everything the screen reads or changes goes through
     * the repository given at construction.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PlaybackSettingsScreen(
            repository = repository,
            onBack = { navController.popBackStack() }
        )
    }
}
