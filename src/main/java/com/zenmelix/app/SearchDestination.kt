/*
 * Renders the search route by wiring SearchScreen, inside ArtScope, to both repositories and to
 * two remembered navigation callbacks. Detail requests go to openResolvedDetail with the held
 * scope, repository and controller. Person selections navigate to the route that Routes.actor
 * builds from the numeric id and the name.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.SearchScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Search route body of the [PulseNavGraph] NavHost.
 */
class SearchDestination(
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navScope: CoroutineScope,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                    ArtScope(animatedScope) {
                        // Recomposition keeps one lambda instance until the scope, repository or
                        // controller changes, so SearchScreen does not receive a new callback on
                        // every pass.
                        val onOpenDetail = remember(navScope, repository, navController) {
                            { addonId: String, type: String, metaId: String -> openResolvedDetail(navScope, repository, navController, addonId, type, metaId) }
                        }
                        // SearchScreen calls this as onOpenPerson with an Int id and a name, and
                        // both go into Routes.actor to form the destination.
                        val onActor = remember(navController) { { id: Int, nm: String -> navController.navigate(Routes.actor(id, nm)) } }
                        SearchScreen(
                            repository = repository,
                            listsRepository = listsRepository,
                            onOpenDetail = onOpenDetail,
                            onOpenPerson = onActor,
                        )
                    }
                }

}
