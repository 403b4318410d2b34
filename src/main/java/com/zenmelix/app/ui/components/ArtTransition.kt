package com.zenmelix.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

// Shared element transition for poster/backdrop art -> Detail.
@OptIn(ExperimentalSharedTransitionApi::class)
val LocalSharedTransitionScope = staticCompositionLocalOf<SharedTransitionScope?> { null }
/**
 * Non-static so a change recomposes only the readers, not the whole subtree.
 */
val LocalAnimatedVisibilityScope = compositionLocalOf<AnimatedVisibilityScope?> { null }

// Single source of truth for the shared-art key so the tapped card and the Detail target can only
// ever produce the same key.
fun artTransitionKey(type: String, metaId: String) = "art|$type|$metaId"

// Key and instance of the art that was tapped last. Only a matching element joins the shared
// transition, so several cards showing the same art don't all take part.
private object ArtTransitionArbiter {
    /**
     * Snapshot state, so arming a transition recomposes every modifier below that reads it.
     */
    val armedInstance = androidx.compose.runtime.mutableStateOf<String?>(null)
    val armedKey = androidx.compose.runtime.mutableStateOf<String?>(null)
}

// Called right before navigating from the tapped card.
fun armArtTransition(key: String, instanceId: String) {
    ArtTransitionArbiter.armedKey.value = key
    ArtTransitionArbiter.armedInstance.value = instanceId
}

// Source side: becomes a shared element only when both key and instance are armed.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.artSharedElement(key: String, instanceId: String): Modifier {
    // Without a shared-transition host the art renders unchanged, with no animation.
    val scope = LocalSharedTransitionScope.current ?: return this
    val animScope = LocalAnimatedVisibilityScope.current ?: return this
    // Remembered before the armed check so the remember call happens on every composition.
    val state = with(scope) { rememberSharedContentState(key = key) }
    // Both must match: another card with the same art key but a different instance stays plain.
    val armed = ArtTransitionArbiter.armedKey.value == key &&
                 ArtTransitionArbiter.armedInstance.value == instanceId

    return if (armed) with(scope) {
        this@artSharedElement.sharedElement(
            state = state,
            animatedVisibilityScope = animScope
        )
    } else this
}

// Detail target: becomes a shared element only when the armed key matches.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.artSharedTarget(key: String): Modifier {
    val scope = LocalSharedTransitionScope.current ?: return this
    val animScope = LocalAnimatedVisibilityScope.current ?: return this
    val state = with(scope) { rememberSharedContentState(key = key) }
    // Only the key is checked, since the instance id belongs to the tapped source card.
    val allowed = ArtTransitionArbiter.armedKey.value == key

    return if (allowed) with(scope) {
        this@artSharedTarget.sharedElement(
            state = state,
            animatedVisibilityScope = animScope
        )
    } else this
}
