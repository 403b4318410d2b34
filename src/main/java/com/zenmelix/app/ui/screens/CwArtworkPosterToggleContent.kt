/*
 * Renders a settings toggle row for Continue Watching poster artwork, saving each change to the
 * settings store and to shared state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore

internal class CwArtworkPosterToggleContent(
    private val settings: SettingsStore,
    private val cwArtworkPoster: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The change callback is remembered per settings instance, so recompositions reuse one
        // lambda.
        SettingsToggleRow(
            icon = Icons.Filled.VideoLibrary,
            title = "Continue Watching posters",
            subtitle = "Show the title's poster on Continue Watching tiles instead of a scene from the episode.",
            checked = cwArtworkPoster.value,
            onCheckedChange = remember(settings) {
                { value ->
                    settings.setCwArtworkPoster(value)
                    // The row's checked value reads this state, so the switch moves only after
                    // this write.
                    cwArtworkPoster.value = value
                }
            },
        )
    }
}
