/*
 * Shows the account screen with the shared repository. Its back action pops the back stack, and
 * its profile and backup actions push the "profiles" and "backup" routes.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.AccountScreen

/** Composes [AccountScreen]. */
class AccountDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each push leaves the account entry underneath, so popping from the profiles or backup
        // screen comes back here.
        AccountScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onGoToProfiles = { navController.navigate("profiles") },
            onOpenBackup = { navController.navigate("backup") }
        )
    }
}
