/*
 * Builds the app's whole navigation graph inside one composable call. Each route string is bound
 * to a destination object that is built on the spot from this class's dependencies and then
 * invoked. Every destination gets the same NavHostController, so all screens push and pop on one
 * shared back stack. The two external-warning MutableState values go to the home, live and detail
 * routes, so those three read and write the same state. Routes with placeholders declare their
 * arguments here, and each destination receives the back stack entry that carries the parsed
 * values.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.TrailerMiniController
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.BackupScreen
import kotlinx.coroutines.CoroutineScope

/**
 * The nav graph body of `PulseNavGraph`: hosts every route, starting at "splash",
 * and hands each destination the dependencies it needs.
 */
internal class PulseNavGraphContent(
    private val navController: NavHostController,
    private val repository: StreamRepository,
    private val listsRepository: CustomListsRepository,
    private val navScope: CoroutineScope,
    private val activity: Activity,
    private val appContext: Context,
    private val trailerMini: TrailerMiniController?,
    private val playDownloadedFile: (String, String) -> Unit,
    private val onThemeChanged: () -> Unit,
    private val externalWarnHide: MutableState<Boolean>,
    private val externalWarnReq: MutableState<PlaybackRequest?>
) {
    /**
     * Being composable, this runs again on recomposition. Destination objects are created inside
     * each route's lambda, so a fresh instance is built whenever that route's content recomposes.
     */
    @Composable
    operator fun invoke() {
    // NavHost shows the entry on top of navController's back stack, so the first composition shows
    // the splash route.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {
        composable("splash") {
            // Passes the composable scope (this) and the NavBackStackEntry (it). Most routes below
            // use this same calling form.
            SplashRoute(repository, navController)(this, it)
        }
        composable("onboarding") {
            OnboardingDestination(repository, navController)(this, it)
        }
        composable("home") {
            ArtScopeContent(repository, listsRepository, navScope, navController, activity, appContext, externalWarnHide, externalWarnReq)(this, it)
        }
        composable("live") {
            LiveDestination(repository, navController, activity, appContext, externalWarnHide, externalWarnReq)(this, it)
        }
        composable("trailer_player") {
            TrailerPlayerDestination(trailerMini, repository, navController)(this, it)
        }
        composable("search") {
            SearchDestination(repository, listsRepository, navScope, navController)(this, it)
        }
        composable("watchlist") {
            PulseNavGraphWatchlistDestination(repository, navScope, navController)(this, it)
        }
        composable("library") {
            // playDownloadedFile goes only to this route and to downloads.
            PulseNavGraphLibraryDestination(repository, listsRepository, navScope, navController, playDownloadedFile)(this, it)
        }
        composable("lists") {
            PulseNavGraphListsDestination(listsRepository, navController)(this, it)
        }
        // listId is a required path segment, so "list_detail/" with nothing after it does not
        // match this route.
        composable(
            "list_detail/{listId}",
            arguments = listOf(navArgument("listId") {
                type = NavType.StringType
            })
        ) {
            // Here the entry object becomes the receiver through with, and invoke gets only the
            // back stack entry. The next six routes use the same form.
            with(ArtScopeEntry(listsRepository, navController, navScope, repository)) { invoke(it) }
        }
        composable("addons") {
            with(AddonsEntry(repository, navController)) { invoke(it) }
        }
        composable("tv_addon_setup") {
            with(TvAddonSetupEntry(repository, navController)) { invoke(it) }
        }
        composable("settings") {
            // onThemeChanged reaches only this route and appearance_settings.
            with(SettingsEntry(repository, onThemeChanged, navController)) { invoke(it) }
        }
        composable("notifications_settings") {
            with(NotificationsEntry(repository, navController)) { invoke(it) }
        }
        composable("profiles") {
            with(ProfilesEntry(navController)) { invoke(it) }
        }
        composable("integrations") {
            with(IntegrationsEntry(repository, navController)) { invoke(it) }
        }
        composable("account") {
            AccountDestination(repository, navController)(this, it)
        }
        // Unlike the other routes, backup renders BackupScreen directly. Its back callback pops
        // the current entry, which returns to the screen that opened it.
        composable(Routes.BACKUP) {
            BackupScreen(repository) { navController.popBackStack() }
        }
        composable("playback_settings") {
            PlaybackSettingsDestination(repository, navController)(this, it)
        }
        composable("subtitle_settings") {
            SubtitleSettingsDestination(repository, navController)(this, it)
        }
        composable("appearance_settings") {
            AppearanceSettingsDestination(repository, onThemeChanged, navController)(this, it)
        }
        composable("streams_settings") {
            StreamsSettingsDestination(repository, navController)(this, it)
        }
        composable("about") {
            AboutDestination(navController)(this, it)
        }
        composable("feedback") {
            FeedbackDestination(repository, navController)(this, it)
        }
        composable("downloads") {
            DownloadsDestination(navController, playDownloadedFile)(this, it)
        }
        composable("licenses") {
            LicensesDestination(navController)(this, it)
        }
        // All three segments are required strings. A value containing a slash would split the path
        // and fail to match unless it is encoded.
        composable(
            "detail/{addonId}/{type}/{metaId}",
            arguments = listOf(
                navArgument("addonId") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
                navArgument("metaId") { type = NavType.StringType }
            )
        ) {
            // Detail gets the widest set of dependencies, including the nullable trailerMini,
            // which only this route and trailer_player receive.
            DetailDestination(repository, listsRepository, navController, activity, appContext, trailerMini, navScope, externalWarnHide, externalWarnReq)(this, it)
        }
        // Person screen: `personId` is required, `name` is optional and
        // defaults to null.
        composable(
            "actor/{personId}?name={name}",
            arguments = listOf(
                navArgument("personId") { type = NavType.IntType },
                navArgument("name") {
                    type = NavType.StringType
                    // A null defaultValue is accepted only on a nullable type, and Navigation
                    // rejects the argument when the graph is built otherwise.
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            // personId is parsed as IntType, so "actor/287" yields 287 with name null, while
            // "actor/abc" matches no route.
            ActorDestination(repository, listsRepository, navController, navScope)(this, it)
        }
        composable("player") {
            // The player route carries no arguments, and its destination gets only the repository
            // and the controller.
            PlayerDestination(repository, navController)(this, it)
        }
        composable(
            "catalog/{addonId}/{type}/{catalogId}",
            arguments = listOf(
                navArgument("addonId") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
                navArgument("catalogId") { type = NavType.StringType }
            )
        ) {
            // Catalog mirrors the detail route's three required segments, with catalogId in place
            // of metaId.
            CatalogDestination(repository, listsRepository, navController, navScope)(this, it)
        }
    }

    }
}
