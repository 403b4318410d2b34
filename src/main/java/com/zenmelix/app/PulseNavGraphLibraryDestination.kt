/*
 * Shows the library screen as a navigation destination and turns its actions into navigation
 * calls. Each composition wraps LibraryScreen in ArtScope, builds remembered callbacks and passes
 * them down with both repositories. Item taps go through openResolvedDetail with the shared
 * coroutine scope, and list, watchlist, lists, downloads and integrations taps navigate by route.
 * Playing a downloaded file is forwarded to the callback given at construction.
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
import com.zenmelix.app.ui.screens.LibraryScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the dependencies the destination reads on every composition; playDownloadedFile takes two
 * strings and reaches LibraryScreen unchanged.
 */
internal class PulseNavGraphLibraryDestination(
    val repository: StreamRepository,
    val listsRepository: CustomListsRepository,
    val navScope: CoroutineScope,
    val navController: NavHostController,
    val playDownloadedFile: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
            with(contentScope) {
                ArtScope(this) {
                    // Keyed on all three captured values, so the lambda is rebuilt only when one
                    // of them changes and LibraryScreen otherwise gets the same callback instance.
                    val openDetail =
                            remember(navScope, repository, navController) {
                                { addonId: String, type: String, metaId: String ->
                                    openResolvedDetail(navScope, repository, navController, addonId, type, metaId)
                                }
                            }
                    val openList =
                            remember(navController) { { listId: String -> navController.navigate(Routes.listDetail(listId)) } }
                    // Fixed route strings, which must match routes registered in the nav graph for
                    // navigate to find them.
                    val openWatchlist = remember(navController) { { navController.navigate("watchlist") } }
                    val openLists = remember(navController) { { navController.navigate("lists") } }
                    val openDownloads = remember(navController) { { navController.navigate("downloads") } }
                    val openIntegrations = remember(navController) { { navController.navigate("integrations") } }
                    LibraryScreen(
                            repository = repository,
                            listsRepo = listsRepository,
                            onOpenItem = openDetail,
                            onOpenList = openList,
                            onOpenWatchlist = openWatchlist,
                            onOpenLists = openLists,
                            onOpenDownloads = openDownloads,
                            onPlayDownloadedFile = playDownloadedFile,
                            onOpenIntegrations = openIntegrations,
                    )
                }
            }
}
