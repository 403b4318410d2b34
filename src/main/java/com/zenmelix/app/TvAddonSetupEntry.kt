/*
 * Shows the TV addon setup screen for its destination, passing the shared repository and a back
 * callback that pops the navigation stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.tv.TvAddonSetupScreen

class TvAddonSetupEntry(
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembering on navController keeps one callback instance per controller, so
        // recomposition leaves the input to TvAddonSetupScreen unchanged.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        TvAddonSetupScreen(repository, onBack)
    }
}
