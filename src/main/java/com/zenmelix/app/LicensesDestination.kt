/*
 * Shows LicensesScreen as a navigation destination and needs nothing but the controller.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.ui.screens.LicensesScreen

// Licenses route: back pops the stack.
internal class LicensesDestination(
    private val navController: NavHostController,
) {
    /**
     * Scope and entry are accepted like the other destinations' invoke but not read here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LicensesScreen(onBack = { navController.popBackStack() })
    }
}
