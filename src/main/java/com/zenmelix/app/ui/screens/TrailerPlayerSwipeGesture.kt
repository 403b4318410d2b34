/*
 * Tracks a downward drag in an animatable offset and, on release, either calls the dismiss
 * callback or animates the offset back.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Releasing past 200px dismisses; otherwise the offset animates back to 0.
internal suspend fun PointerInputScope.detectSwipeDown(
    swipeScope: CoroutineScope,
    swipeOffsetY: Animatable<Float, AnimationVector1D>,
    onSwipeDown: (() -> Unit)?
) {
    detectVerticalDragGestures(
        onDragEnd = {
            swipeScope.launch {
                // The offset is checked at release, and a null callback leaves the offset past the
                // threshold without animating it back.
                if (swipeOffsetY.value > 200f) onSwipeDown?.invoke()
                else swipeOffsetY.animateTo(0f, tween(250, easing = FastOutSlowInEasing))
            }
        },
        onVerticalDrag = { _, delta ->
            swipeScope.launch {
                // Each delta adds to the offset, clamped to 0..700, so an upward drag never goes
                // below zero; for example, 650 + 80 becomes 700.
                swipeOffsetY.snapTo((swipeOffsetY.value + delta).coerceIn(0f, 700f))
            }
        }
    )
}
