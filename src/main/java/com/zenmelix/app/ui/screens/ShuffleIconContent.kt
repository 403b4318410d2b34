/*
 * Draws the shuffle icon shown inside the episode header's shuffle button. It reads
 * vm.shuffleEpisodes for both the spoken description and the tint.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textSecondary

/** Shuffle {@code IconButton} content slot; accent-coloured when shuffle is on, secondary text when off. */
class ShuffleIconContent(private val vm: DetailViewModel) {
    @Composable
    operator fun invoke() {
        // With shuffle on, the icon takes the current palette's accent and reads "Shuffle on";
        // with it off, the icon uses textSecondary and reads "Shuffle off".
        Icon(
                imageVector = Icons.Filled.Shuffle,
                contentDescription = if (vm.shuffleEpisodes) "Shuffle on" else "Shuffle off",
                tint = if (vm.shuffleEpisodes) localPalette.current.accent else textSecondary,
        )
    }
}
