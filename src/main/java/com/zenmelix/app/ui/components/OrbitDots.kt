package com.zenmelix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Busy indicator: three accent dots circling the centre of [modifier]'s bounds (24dp unless a size
 * is given), one turn every 1.1 s, each dot a little smaller and fainter than the one ahead.
 */
@Composable
fun OrbitDots(modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val transition = rememberInfiniteTransition(label = "orbitDots")
    val turn by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "orbitTurn",
    )
    Canvas(modifier.size(24.dp)) {
        val dotRadius = size.minDimension * 0.12f
        val orbit = size.minDimension / 2f - dotRadius
        for (i in 0 until 3) {
            // The dots trail each other by 40 degrees.
            val angle = (turn * 2.0 * PI) - i * (2.0 * PI / 9.0)
            drawCircle(
                color = palette.accent.copy(alpha = 1f - i * 0.28f),
                radius = dotRadius * (1f - i * 0.18f),
                center = Offset(
                    center.x + (orbit * cos(angle)).toFloat(),
                    center.y + (orbit * sin(angle)).toFloat(),
                ),
            )
        }
    }
}
