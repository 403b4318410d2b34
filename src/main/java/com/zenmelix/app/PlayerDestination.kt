/*
 * Shows the full-screen PlayerScreen on a dark video surface, with popBackStack as its exit
 * callback; neither the transition scope nor the back-stack entry is read.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.PlayerScreen

internal class PlayerDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, it: NavBackStackEntry) {
        DarkVideoSurface { PlayerScreen(repository) { navController.popBackStack() } }
    }
}
