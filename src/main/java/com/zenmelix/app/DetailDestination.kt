/*
 * Renders the detail route: it decodes the addon id, media type and media id from the back-stack
 * entry and shows DetailScreen inside an ArtScope. Each callback leads to navigation. Play passes
 * the repository's pending request to playRequest along with the external-warning state. Trailers
 * go to the mini controller or a full-screen route. Actor and related items open new routes. The
 * repository's pendingPlayback field carries the request from this screen to the player
 * destinations.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.TrailerMiniController
import com.zenmelix.app.ui.nav.Routes
import kotlinx.coroutines.CoroutineScope

internal class DetailDestination(
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navController: NavHostController,
    private val activity: Activity,
    private val appContext: Context,
    private val trailerMini: TrailerMiniController?,
    private val navScope: CoroutineScope,
    private val externalWarnHide: MutableState<Boolean>,
    private val externalWarnReq: MutableState<PlaybackRequest?>
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This is read once, outside ArtScope; trailer playback in the mini-player receives this
        // application context, not the activity.
        val context = LocalContext.current.applicationContext
        ArtScope(contentScope as AnimatedVisibilityScope) {
        // Unlike the actor route, decoding here is unguarded: a missing argument or a value that
        // Routes.dec rejects throws.
        val addonId = Routes.dec(entry.arguments!!.getString("addonId")!!)
        val type = Routes.dec(entry.arguments!!.getString("type")!!)
        val metaId = Routes.dec(entry.arguments!!.getString("metaId")!!)
        com.zenmelix.app.ui.screens.DetailScreen(
            repository = repository,
            listsRepository = listsRepository,
            addonId = addonId,
            mediaType = type,
            mediaId = metaId,
            onBack = { navController.popBackStack() },
            onPlay = {
                val pr = repository.pendingPlayback
                if (pr != null) {
                    // With a pending request, playRequest receives the activity, both contexts and
                    // the two warning states that this class holds.
                    playRequest(repository, navController, activity, appContext, externalWarnHide, externalWarnReq, pr)
                } else {
                    // Without a pending request, the player route opens directly and is built with
                    // this same repository.
                    navController.navigate("player")
                }
            },
            onTrailer = { req ->
                // Plays inline in the mini-player when one is available,
                // otherwise opens the full-screen trailer player.
                repository.pendingPlayback = req
                if (trailerMini != null) trailerMini.play(context, req)
                else navController.navigate("trailer_player")
            },
            onActor = { id, name -> navController.navigate(Routes.actor(id, name)) },
            onRelated = { aid, t, mid -> openResolvedDetail(navScope, repository, navController, aid, t, mid) }
        )
        }
    }
}
