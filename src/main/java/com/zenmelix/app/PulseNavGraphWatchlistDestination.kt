/*
 * Shows the watchlist screen as a navigation destination inside ArtScope, passing it the stream
 * repository and a detail-opening callback. Tapped entries go through openResolvedDetail, which
 * gets the shared coroutine scope, repository and controller along with the addon id, type and
 * meta id.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.WatchlistScreen
import kotlinx.coroutines.CoroutineScope

internal class PulseNavGraphWatchlistDestination(
    val repository: StreamRepository,
    val navScope: CoroutineScope,
    val navController: NavHostController,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
            with(contentScope) {
                ArtScope(this) {
                    // Rebuilt only when navScope, repository or navController changes.
                    val openDetail =
                            remember(navScope, repository, navController) {
                                { addonId: String, type: String, metaId: String ->
                                    openResolvedDetail(navScope, repository, navController, addonId, type, metaId)
                                }
                            }
                    WatchlistScreen(repository = repository, onOpenDetail = openDetail)
                }
            }
}
