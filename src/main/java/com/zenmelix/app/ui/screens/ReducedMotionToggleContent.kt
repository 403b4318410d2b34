/*
 * Shows the reduced-motion toggle. Its checked value comes from reducedMotion, and each new value
 * goes to MotionPreferences.setReduced with the held context.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenmelix.app.data.MotionPreferences

internal class ReducedMotionToggleContent(
    private val context: Context,
    private val reducedMotion: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The row shows reducedMotion.value, not the value just chosen, so it moves only once that
        // state reflects the write. The handler is remembered per context.
        SettingsToggleRow(
            Icons.Filled.Contrast,
            "Reduced motion",
            "Pause automatic hero slides and decorative pulses; also respects Android animation settings.",
            reducedMotion.value,
            remember(context) { { v: Boolean -> MotionPreferences.setReduced(context, v) } },
        )
    }
}
