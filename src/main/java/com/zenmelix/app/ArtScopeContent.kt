/*
 * Renders the home destination: HomeScreen inside ArtScope, with each of its callbacks mapped to a
 * navigation call or a repository action. Opening a detail hands the addon, type and meta ids to
 * openResolvedDetail on navScope. Resuming reads repository.pendingPlayback and, only if it is
 * set, passes it to playRequest with the activity, context and both external-warning states. Those
 * two MutableState objects and the repository's pending fields come from the caller and are shared
 * with it, not created here.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope

// Home route: HomeScreen wrapped in ArtScope, with its navigation and playback callbacks.
internal class ArtScopeContent(
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navScope: CoroutineScope,
    private val navController: NavHostController,
    private val activity: Activity,
    private val appContext: Context,
    private val externalWarnHide: MutableState<Boolean>,
    private val externalWarnReq: MutableState<PlaybackRequest?>,
) {
    /**
     * Takes the arguments a navigation destination receives; entry is never read, and scope only
     * reaches ArtScope.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ArtScope(scope) {
            // The catalog callback writes the chosen row to repository.pendingCatalog before
            // navigating, so the row is already stored when the route that Routes.catalog builds
            // from its addon, type and catalog ids is pushed; the other screens use fixed route
            // strings.
            HomeScreen(
                repository = repository,
                listsRepository = listsRepository,
                onDetail = { addonId, type, metaId ->
                    openResolvedDetail(navScope, repository, navController, addonId, type, metaId)
                },
                onResumeRequest = {
                    // Resume only when a playback request is pending.
                    repository.pendingPlayback?.let { request ->
                        playRequest(
                            repository,
                            navController,
                            activity,
                            appContext,
                            externalWarnHide,
                            externalWarnReq,
                            request,
                        )
                    }
                },
                onOpenAddons = { navController.navigate("addons") },
                onOpenWatchlist = { navController.navigate("watchlist") },
                onOpenLists = { navController.navigate("lists") },
                onOpenCatalog = { row ->
                    repository.pendingCatalog = row
                    navController.navigate(Routes.catalog(row.addonId, row.type, row.catalogId))
                },
                onOpenLiveTv = { navController.navigate("live") },
            )
        }
    }
}
