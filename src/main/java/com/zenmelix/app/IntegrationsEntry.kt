/*
 * Shows IntegrationsScreen for its destination, passing the shared repository and a back action
 * that pops the navigation stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.IntegrationsScreen

class IntegrationsEntry(
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Because remember is keyed on navController, the screen gets the same callback across
        // recompositions until the controller instance changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        IntegrationsScreen(repository, onBack)
    }
}
