/*
 * Shows NotificationsScreen for its destination, handing it the shared repository and a back
 * callback that pops one entry off the navigation stack.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.NotificationsScreen

class NotificationsEntry(
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // If nothing can be popped, popBackStack returns false, and that result is dropped because
        // the lambda returns Unit.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        NotificationsScreen(repository, onBack)
    }
}
