/*
 * Renders the addons destination, giving AddonsScreen the shared repository plus two navigation
 * callbacks, one popping the back stack and one pushing the TV addon setup route.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.AddonsScreen

class AddonsEntry(
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onTvAddonSetup: () -> Unit = remember(navController) { {
            // Pushes the new route on top of this entry, so backing out of setup returns here.
            navController.navigate("tv_addon_setup")
        } }
        AddonsScreen(
            repository = repository,
            onBack = onBack,
            onTvAddonSetup = onTvAddonSetup,
        )
    }
}
