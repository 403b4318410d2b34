/*
 * Shows the feedback screen with the shared repository. Its only navigation is going back, which
 * pops the controller's back stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.FeedbackScreen

/** Composes [FeedbackScreen]. */
class FeedbackDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    /**
     * The two parameters match the scope and entry that a navigation-compose route's content
     * lambda is given.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FeedbackScreen(
            repository = repository,
            onBack = { navController.popBackStack() }
        )
    }
}
