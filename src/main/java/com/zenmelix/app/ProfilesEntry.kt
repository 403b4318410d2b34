/*
 * Shows ProfilesScreen with only a back callback; unlike the other entries here, it takes no
 * repository, just the navigation controller.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.ui.screens.ProfilesScreen

class ProfilesEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered per navController instance, so recomposition does not hand ProfilesScreen a
        // new lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ProfilesScreen(onBack)
    }
}
