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
    private val trailerMini: TrailerMiniController,
    private val playDownloadedFile: (String, String) -> Unit,
    private val onThemeChanged: () -> Unit,
    private val externalWarnHide: MutableState<Boolean>,
    private val externalWarnReq: MutableState<PlaybackRequest?>
) {
    @Composable
    operator fun invoke() {
    // Every newly created graph opens on "splash", whichever route was used last.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {
        composable("splash") {
            SplashRoute(repository, navController)
        }
        composable("onboarding") {
            OnboardingRoute(repository, navController)
        }
        composable("home") {
            // externalWarnHide and externalWarnReq are the same state objects passed to home, live
            // and detail, so a value one of these screens stores is seen by the others.
            HomeRoute(repository, listsRepository, navScope, navController, activity, appContext, externalWarnHide, externalWarnReq)
        }
        composable("live") {
            LiveRoute(repository, navController, activity, appContext, externalWarnHide, externalWarnReq)
        }
        composable("trailer_player") {
            TrailerPlayerRoute(trailerMini, repository, navController)
        }
        composable("search") {
            SearchRoute(repository, listsRepository, navScope, navController)
        }
        composable("watchlist") {
            WatchlistRoute(repository, navScope, navController)
        }
        composable("library") {
            LibraryRoute(repository, listsRepository, navScope, navController, playDownloadedFile)
        }
        composable("lists") {
            ListsRoute(listsRepository, navController)
        }
        // Route strings are matched literally against what callers pass to navigate(), so renaming
        // one here must be repeated at every call site. The listId segment is required.
        composable(
            "list_detail/{listId}",
            arguments = listOf(navArgument("listId") {
                type = NavType.StringType
            })
        ) {
            ListDetailRoute(listsRepository, navController, navScope, repository)
        }
        composable("addons") {
            AddonsRoute(repository, navController)
        }
        composable("tv_addon_setup") {
            TvAddonSetupRoute(repository, navController)
        }
        composable("settings") {
            SettingsRoute(repository, onThemeChanged, navController)
        }
        composable("notifications_settings") {
            NotificationsSettingsRoute(repository, navController)
        }
        composable("profiles") {
            ProfilesRoute(navController)
        }
        composable("integrations") {
            IntegrationsRoute(repository, navController)
        }
        composable("account") {
            AccountRoute(repository, navController)
        }
        composable("playback_settings") {
            PlaybackSettingsRoute(repository, navController)
        }
        composable("subtitle_settings") {
            SubtitleSettingsRoute(repository, navController)
        }
        composable("appearance_settings") {
            // Settings and appearance receive the same onThemeChanged callback, so either screen
            // can trigger it.
            AppearanceSettingsRoute(repository, onThemeChanged, navController)
        }
        composable("streams_settings") {
            StreamsSettingsRoute(repository, navController)
        }
        composable("about") {
            AboutRoute(navController)
        }
        composable("feedback") {
            FeedbackRoute(repository, navController)
        }
        composable("downloads") {
            // Library and downloads share playDownloadedFile, so both start playback through one
            // callback.
            DownloadsRoute(navController, playDownloadedFile)
        }
        composable("licenses") {
            LicensesRoute(navController)
        }
        // All three segments are required strings. A value containing a slash must be URI-encoded
        // by the caller, or the path will not match this route.
        composable(
            "detail/{addonId}/{type}/{metaId}",
            arguments = listOf(
                navArgument("addonId") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
                navArgument("metaId") { type = NavType.StringType }
            )
        ) {
            DetailRoute(repository, listsRepository, navController, activity, appContext, trailerMini, navScope, externalWarnHide, externalWarnReq)
        }
        // Person screen: `personId` is required, `name` is optional and
        // defaults to null.
        composable(
            "actor/{personId}?name={name}",
            arguments = listOf(
                navArgument("personId") { type = NavType.IntType },
                navArgument("name") {
                    type = NavType.StringType
                    // Without nullable = true, the argument builder rejects a null defaultValue,
                    // so these two settings must stay together.
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            // personId is declared IntType, so a path such as "actor/abc" matches no destination
            // and navigating to it fails.
            ActorRoute(repository, listsRepository, navController, navScope)
        }
        composable("player") {
            PlayerRoute(repository, navController)
        }
        composable(
            "catalog/{addonId}/{type}/{catalogId}",
            arguments = listOf(
                navArgument("addonId") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
                navArgument("catalogId") { type = NavType.StringType }
            )
        ) {
            CatalogRoute(repository, listsRepository, navController, navScope)
        }
    }

    }
}
