/*
 * Shows the appearance settings screen with the repository and a theme callback that the builder
 * of this destination supplies. The back stack is popped when the screen asks to go back.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.AppearanceSettingsScreen

/** Composes [AppearanceSettingsScreen]. */
class AppearanceSettingsDestination(
    private val repository: StreamRepository,
    private val onThemeChanged: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The theme callback is passed through unchanged, so any reaction to a theme change
        // happens in the code that created this destination, not here.
        AppearanceSettingsScreen(
            repository = repository,
            onThemeChanged = onThemeChanged,
            onBack = { navController.popBackStack() }
        )
    }
}
