/*
 * Renders the catalog route. It reads the addonId, type and catalogId arguments from the back
 * stack entry and passes each through Routes.dec. It then hands them to CatalogScreen inside
 * ArtScope, along with two remembered callbacks: one pops the back stack and one forwards detail
 * requests to openResolvedDetail.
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
import com.zenmelix.app.ui.screens.CatalogScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Catalog route body of the [PulseNavGraph] NavHost.
 */
class CatalogDestination(
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navController: NavHostController,
    private val navScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                    ArtScope(animatedScope) {
                        // Keyed on navController, so the same lambda survives recomposition. The
                        // explicit type makes the lambda return Unit instead of popBackStack's
                        // Boolean.
                        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
                        // Rebuilt only when the scope, repository or controller changes. Each call
                        // passes those three, plus the addon, type and meta ids, to
                        // openResolvedDetail.
                        val onOpenDetail = remember(navScope, repository, navController) {
                            { addonId: String, type: String, metaId: String -> openResolvedDetail(navScope, repository, navController, addonId, type, metaId) }
                        }
                        // A missing argument stays null and skips Routes.dec, so CatalogScreen
                        // receives null for any absent key.
                        CatalogScreen(
                            repository = repository,
                            listsRepository = listsRepository,
                            onBack = onBack,
                            onOpenDetail = onOpenDetail,
                            catalogAddonId = backStackEntry.arguments?.getString("addonId")?.let { Routes.dec(it) },
                            catalogType = backStackEntry.arguments?.getString("type")?.let { Routes.dec(it) },
                            catalogCatalogId = backStackEntry.arguments?.getString("catalogId")?.let { Routes.dec(it) },
                        )
                    }
                }

}
