/*
 * Renders the downloads destination as DownloadsScreen, taking the navigation controller and the
 * file-playback function from the caller and wiring both straight into the screen's callbacks.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.ui.screens.DownloadsScreen

// Downloads route: back pops the stack, playback goes to playDownloadedFile.
internal class DownloadsDestination(
    private val navController: NavHostController,
    private val playDownloadedFile: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The two strings the screen passes for a file go to playDownloadedFile unchanged.
        DownloadsScreen(
            onBack = { navController.popBackStack() },
            onPlayFile = playDownloadedFile,
        )
    }
}
