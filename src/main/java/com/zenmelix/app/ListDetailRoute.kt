/*
 * Turns a list-detail back-stack entry into a ListDetailScreen, supplying the listId argument and
 * two callbacks: back pops the stack, and open passes an addon, type and meta id to
 * openResolvedDetail.
 */
package com.zenmelix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.ListDetailScreen
import kotlinx.coroutines.CoroutineScope

internal class ListDetailRoute(
    private val listsRepository: CustomListsRepository,
    private val entry: NavBackStackEntry,
    private val navController: NavHostController,
    private val navScope: CoroutineScope,
    private val repository: StreamRepository,
) {
    @Composable
    operator fun invoke() {
        // Both !! throw if the entry has no arguments or no listId string.
        val listId = entry.arguments!!.getString("listId")!!
        // The trailing Unit discards popBackStack's Boolean result, so the lambda is () -> Unit.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onOpen = remember(navScope, repository, navController) {
            { addonId: String, type: String, metaId: String ->
                openResolvedDetail(navScope, repository, navController, addonId, type, metaId)
                Unit
            }
        }
        ListDetailScreen(
            listsRepository = listsRepository,
            listId = listId,
            onBack = onBack,
            onOpen = onOpen,
        )
    }
}
