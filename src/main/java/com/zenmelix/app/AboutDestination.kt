/*
 * Shows the about screen, wiring its back action to a pop of the navigation back stack and its
 * licenses action to a push of the "licenses" route.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.ui.screens.AboutScreen

/** Composes [AboutScreen]. */
class AboutDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each route string must match a route registered on this controller, because navigating
        // to an unknown route throws.
        AboutScreen(
            onBack = { navController.popBackStack() },
            onGoToLicenses = { navController.navigate("licenses") }
        )
    }
}
