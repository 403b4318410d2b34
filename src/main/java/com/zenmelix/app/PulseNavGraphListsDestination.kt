/*
 * Shows the lists screen as a navigation destination, handing it the lists repository and a
 * callback that navigates to the detail route that Routes.listDetail builds from a list id.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.ListsScreen

internal class PulseNavGraphListsDestination(
    val listsRepository: CustomListsRepository,
    val navController: NavHostController,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
            with(contentScope) {
                // Remembered on navController alone, so recompositions reuse one callback while
                // the controller stays the same.
                val openList =
                        remember(navController) { { listId: String -> navController.navigate(Routes.listDetail(listId)) } }
                ListsScreen(listsRepository = listsRepository, onOpenList = openList)
            }
}
