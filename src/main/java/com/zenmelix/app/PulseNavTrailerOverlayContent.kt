/*
 * Shows the mini trailer overlay for the given controller and routes its expand action to the
 * controller's expand method.
 */
package com.zenmelix.app

import androidx.compose.runtime.Composable
import com.zenmelix.app.ui.components.MiniTrailerOverlay
import com.zenmelix.app.ui.components.TrailerMiniController

@Composable
internal fun PulseNavTrailerOverlayContent(
    trailerMini: TrailerMiniController,
) {
    MiniTrailerOverlay(
        trailerMini = trailerMini,
        onExpand = { trailerMini.expand() },
    )
}
