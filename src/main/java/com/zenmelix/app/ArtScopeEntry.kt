/*
 * Renders a list detail destination by wrapping ListDetailRoute in ArtScope. ArtScope gets the
 * current AnimatedContentScope, and the back stack entry, navigation controller, coroutine scope
 * and both repositories are passed through unchanged.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository
import kotlinx.coroutines.CoroutineScope

class ArtScopeEntry(
    private val listsRepository: CustomListsRepository,
    private val navController: NavHostController,
    private val navScope: CoroutineScope,
    private val repository: StreamRepository
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // ListDetailRoute is constructed and then called each time this content lambda composes.
        ArtScope(this@invoke) { ->
            ListDetailRoute(listsRepository, entry, navController, navScope, repository)()
        }
    }
}
