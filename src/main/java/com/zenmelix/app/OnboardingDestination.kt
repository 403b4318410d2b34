/*
 * Shows the onboarding screen. When the screen reports that it is done, this moves to the "home"
 * route and clears onboarding from the back stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.OnboardingScreen

/** Composes [OnboardingScreen]. */
class OnboardingDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // popUpTo with inclusive set removes the onboarding entry itself before home is pushed, so
        // pressing Back on home does not return to onboarding.
        OnboardingScreen(
            repository = repository,
            onDone = { navController.navigate("home") { popUpTo("onboarding") { inclusive = true } } }
        )
    }
}
