/*
 * Builds the dispose callback for a trailer player effect: when the effect leaves composition, it
 * releases the player only if this side owns it, then restores the orientation.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal fun DisposableEffectScope.trailerPlayerDisposal(
    ownsPlayer: Boolean,
    player: ExoPlayer,
    activity: Activity?,
    prev: Int,
): DisposableEffectResult = onDispose {
    if (ownsPlayer) {
        player.release()
    }
    // Runs whether or not the player was released, and a null activity skips it.
    activity?.requestedOrientation = prev
}
