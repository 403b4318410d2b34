/*
 * Moves focus to the hero once on TV. The heroFocusDone flag is held by the caller and keeps it
 * from happening again.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** On TV, moves focus to the hero once, after a short delay. */
@Composable
internal fun HomeHeroFocusEffect(
    isTv: Boolean,
    featured: List<FeaturedTitle>,
    heroFocusDone: MutableState<Boolean>,
    heroFocus: FocusRequester,
) {
    // Restarts whenever isTv or featured changes; the done flag stops any restart from refocusing.
    LaunchedEffect(isTv, featured) {
        if (!isTv || featured.isEmpty()) return@LaunchedEffect
        if (heroFocusDone.value) return@LaunchedEffect
        // Set before the delay, so a restart that cancels this wait will not request focus again.
        heroFocusDone.value = true
        delay(600)
        // Any failure, such as a requester not yet attached, is swallowed.
        runCatching { heroFocus.requestFocus() }
    }
}
