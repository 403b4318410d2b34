package com.zenmelix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.SplashScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composable route for the splash.
 *
 * On mount it warms the feed before allowing the swap into Home: cached home rows unblock the
 * splash early, a fresh [StreamRepository.refreshCatalogRows] unblocks it once it finishes (or
 * fails), and a fixed timeout unblocks it regardless so a dead network can never strand the user.
 *
 * [SplashScreen] has no repository or navigation dependencies, so this orchestration lives here
 * alongside [navController].
 */
internal class SplashRoute(
    private val repository: StreamRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Becomes true once the home feed may be shown.
        val feedReady = remember { mutableStateOf(false) }

        // Warm-up runs once per Splash mount as three independent concurrent launches; failures
        // are swallowed with runCatching so none of them can cancel a sibling.
        LaunchedEffect(Unit) {
            launch {
                val hasCached = runCatching { repository.hasCachedHomeRows() }.getOrDefault(false)
                // Cached rows unblock the splash at once, but the refresh below still runs to
                // update them.
                if (hasCached) {
                    feedReady.value = true
                }
                runCatching { repository.refreshCatalogRows() }
                // Set whether the refresh succeeded or failed, so a finished attempt always
                // unblocks.
                feedReady.value = true
            }
            launch {
                runCatching { repository.pruneOversizedCache() }
            }
            launch {
                // Safety timeout: never keep the splash up longer than this.
                delay(8000L)
                // feedReady only ever moves to true, so the first writer wins and later writes
                // change nothing.
                feedReady.value = true
            }
        }

        val onDone = remember(repository, navController) {
            {
                // Checked first so the setting is written only on the first completed splash.
                if (!repository.settings.onboardingDone) {
                    repository.settings.onboardingDone = true
                }
                // Having no addons sends the user to onboarding.
                val start = if (repository.addons.value.isEmpty()) "onboarding" else "home"
                navController.navigate(start) {
                    // Dropping splash from the back stack keeps Back on home from returning to it.
                    popUpTo("splash") { inclusive = true }
                }
            }
        }

        SplashScreen(
            feedReady = feedReady.value,
            onDone = onDone,
        )
    }
}
