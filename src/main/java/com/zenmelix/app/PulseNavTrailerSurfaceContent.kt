/*
 * The full trailer player is drawn on a dark video surface only while the controller holds both a
 * request and a player. Back and minimize both call minimize.
 */
package com.zenmelix.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.TrailerMiniController
import com.zenmelix.app.ui.screens.TrailerPlayerScreen

@Composable
internal fun AnimatedVisibilityScope.PulseNavTrailerSurfaceContent(
    trailerMini: TrailerMiniController,
    repository: StreamRepository,
) {
    // Local vals can be smart-cast after the null check below, which the controller's properties
    // may not allow.
    val trailerRequest = trailerMini.request
    val trailerPlayer = trailerMini.player

    if (trailerRequest != null && trailerPlayer != null) {
        DarkVideoSurface {
            TrailerPlayerScreen(
                repository = repository,
                onBack = { trailerMini.minimize() },
                player = trailerPlayer,
                request = trailerRequest,
                onMinimize = { trailerMini.minimize() },
            )
        }
    }
}
