/*
 * Renders the live route by building two remembered callbacks and passing them, with the
 * repository, to LiveScreen. Play requests go to playRequest together with the activity, the app
 * context and the two shared external-warning states. The add-ons action navigates to the "addons"
 * route.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.LiveScreen

/**
 * Live route body of the [PulseNavGraph] NavHost.
 */
class LiveDestination(
    private val repository: StreamRepository,
    private val navController: NavHostController,
    private val activity: Activity,
    private val appContext: Context,
    private val externalWarnHide: MutableState<Boolean>,
    private val externalWarnReq: MutableState<PlaybackRequest?>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                    // The remember keys cover the repository, controller, activity and context.
                    // The two warning states come from the class fields as MutableState objects,
                    // so playRequest gets the state holders themselves rather than snapshots of
                    // their values.
                    val onPlay = remember(repository, navController, activity, appContext) {
                        { req: PlaybackRequest ->
                            playRequest(
                                repository,
                                navController,
                                activity,
                                appContext,
                                externalWarnHide,
                                externalWarnReq,
                                req,
                            )
                        }
                    }
                    // Keyed on navController only. Each tap pushes the "addons" route onto the
                    // back stack.
                    val onAddons = remember(navController) { { navController.navigate("addons") } }
                    LiveScreen(onPlay = onPlay, onOpenAddons = onAddons, repository = repository)
                }

}
