/*
 * Renders the trailer player route inside DarkVideoSurface. TrailerPlayerScreen receives the
 * repository, the player taken from the optional trailerMini controller, and a remembered back
 * callback. That callback first asks the controller to minimize and then pops the navigation
 * stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.TrailerMiniController
import com.zenmelix.app.ui.screens.TrailerPlayerScreen

/**
 * Trailer player route body of the [PulseNavGraph] NavHost.
 */
class TrailerPlayerDestination(
    private val trailerMini: TrailerMiniController?,
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                    DarkVideoSurface {
                        // Null when no TrailerMiniController was supplied, and TrailerPlayerScreen
                        // then receives a null player.
                        val player = trailerMini?.player
                        val onBack = remember<() -> Unit>(trailerMini, navController) {
                            {
                                // Skipped when trailerMini is null, but the pop below still runs,
                                // so back navigates even without a controller.
                                trailerMini?.minimize()
                                navController.popBackStack()
                            }
                        }
                        TrailerPlayerScreen(
                            repository = repository,
                            onBack = onBack,
                            player = player,
                        )
                    }
                }

}
