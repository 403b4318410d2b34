/*
 * Renders the actor route: it reads the person id and encoded name from the back-stack entry, then
 * shows ActorScreen inside an ArtScope. Back goes through the shared NavHostController, and
 * opening a title goes through openResolvedDetail on the shared coroutine scope.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.ActorScreen
import kotlinx.coroutines.CoroutineScope

internal class ActorDestination(
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navController: NavHostController,
    private val navScope: CoroutineScope
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // AnimatedContentScope is a subtype of AnimatedVisibilityScope, so this cast cannot fail.
        ArtScope(contentScope as AnimatedVisibilityScope) {
        // `arguments!!` throws if the entry has no bundle, and a missing personId key reads as 0.
        val personId = entry.arguments!!.getInt("personId")
        // A name that is absent or rejected by Routes.dec becomes null instead of crashing the
        // screen.
        val name = entry.arguments!!.getString("name")?.let { runCatching { Routes.dec(it) }.getOrNull() }
        ActorScreen(
            repository = repository,
            listsRepository = listsRepository,
            personId = personId,
            personName = name,
            onBack = { navController.popBackStack() },
            onOpenDetail = { type, metaId ->
                openResolvedDetail(navScope, repository, navController,
                    "community.plaviometa", type, metaId)
            }
        )
        }
    }
}
