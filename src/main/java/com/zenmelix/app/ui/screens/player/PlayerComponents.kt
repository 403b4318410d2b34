/*
 * Compose pieces for the player screen: a selectable track row, a thin seek bar drawn on a Canvas,
 * a glass time chip and an icon button with a caption. The seek bar shows the player position
 * passed in by the caller, but while a drag is in progress it shows a local fraction instead. A
 * tap seeks at once, while a drag seeks only when released. When the bar is made focusable, left
 * and right on the D-pad report a signed 10 000 ms step through onSeekDelta rather than seeking
 * directly. The rows, buttons and focusable bar all use tvFocusRing to show focus.
 */
package com.zenmelix.app.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Selection state belongs to the caller. The whole row and the radio button both call the same
 * onClick, so tapping either one gives the same result, and the label takes the remaining width.
 */
@Composable
internal fun TrackRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .tvFocusRing(RoundedCornerShape(10.dp))
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
        )
        Spacer(Modifier.width(8.dp))
        Text(label, color = textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}

@Composable
internal fun SlimSeekBar(
    positionMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    focusable: Boolean = false,
    onSeekDelta: ((Long) -> Unit)? = null,
    onFocusChange: ((Boolean) -> Unit)? = null,
) {
    // локальное состояние драга: поинт двигается сразу, не дожидаясь сикка плеера
    var dragFrac by remember { mutableStateOf<Float?>(null) }
    // A zero or negative duration gives 0 instead of dividing by it, which would give NaN or
    // infinity. For example, 30 000 ms of 120 000 ms gives 0.25.
    val live = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f
    // An active drag fraction takes priority over the player position. Clamping keeps a position
    // reported past the duration at a full bar.
    val progress = (dragFrac ?: live).coerceIn(0f, 1f)
    val density = LocalDensity.current
    val accent = LocalPalette.current.accent
    // Without focusable, this is an empty Modifier, so the bar gets no focus handling and no key
    // handling.
    val focusMod = if (focusable) {
        Modifier
            .focusable()
            .onFocusChanged { onFocusChange?.invoke(it.isFocused) }
            .tvFocusRing(RoundedCornerShape(8.dp))
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events count. Left and right return true even when onSeekDelta is
                // null, so those presses are consumed and never reach other handlers. All other
                // keys pass through.
                when (e.key) {
                    Key.DirectionLeft -> { onSeekDelta?.invoke(-10_000); true }
                    Key.DirectionRight -> { onSeekDelta?.invoke(10_000); true }
                    else -> false
                }
            }
    } else Modifier
    Canvas(
        modifier
            .fillMaxWidth()
            .height(30.dp)
            .then(focusMod)
            // тап = мгновенный сикк
            .pointerInput(durationMs) {
                // The pointerInput blocks are keyed on durationMs, so both detectors restart with
                // the current duration. The tap x is divided by the width and clamped, then
                // scaled. For example, a tap at 150 px of a 300 px bar with a 200 000 ms duration
                // seeks to 100 000.
                detectTapGestures { off -> onSeek(((off.x / size.width).coerceIn(0f, 1f) * durationMs).toLong()) }
            }
            // драг: двигаем поинт локально, сикк — только при отпускании
            .pointerInput(durationMs) {
                // Release seeks once with the last fraction and then clears dragFrac, so progress
                // returns to the live position. Cancel clears without seeking, so the thumb snaps
                // back.
                detectDragGestures(
                    onDragStart = { off -> dragFrac = (off.x / size.width).coerceIn(0f, 1f) },
                    onDragEnd = { dragFrac?.let { onSeek((it * durationMs).toLong()) }; dragFrac = null },
                    onDragCancel = { dragFrac = null },
                    onDrag = { change, _ -> dragFrac = (change.position.x / size.width).coerceIn(0f, 1f) },
                )
            },
    ) {
        // Dp sizes are converted to pixels with the density read during composition.
        val trackH = with(density) { 4.dp.toPx() }
        val thumbSize = with(density) { 14.dp.toPx() }
        val y = size.height / 2f
        drawRoundRect(
            color = Color.White.copy(alpha = 0.09f),
            topLeft = Offset(0f, y - trackH / 2),
            size = Size(size.width, trackH),
            cornerRadius = CornerRadius(trackH / 2, trackH / 2),
        )
        // The fill is skipped at 1 px or less. The thumb's left edge is clamped to the range 0 to
        // width minus thumbSize, so at progress 0 it starts at 0 instead of half a thumb outside
        // the bar.
        val px = size.width * progress
        if (px > 1f) {
            drawRoundRect(
                color = accent,
                topLeft = Offset(0f, y - trackH / 2),
                size = Size(px, trackH),
                cornerRadius = CornerRadius(trackH / 2, trackH / 2),
            )
        }
        // перемещающийся поинт
        drawRoundRect(
            color = Color.White,
            topLeft = Offset((px - thumbSize / 2).coerceIn(0f, size.width - thumbSize), y - thumbSize / 2),
            size = Size(thumbSize, thumbSize),
            cornerRadius = CornerRadius(thumbSize / 2, thumbSize / 2),
        )
    }
}

@Composable
internal fun TimeChip(text: String) {
    // RoundedCornerShape(50) is a percentage, so the chip's ends are fully round whatever the text
    // width.
    Box(
        Modifier.liquidGlass(RoundedCornerShape(50)),
    ) {
        Text(text, color = textPrimary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

// компактная кнопка контрола: иконка + подпись под ней
@Composable
internal fun PillBarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole column is the click and focus target. The label also serves as the icon's content
    // description.
    Column(
        Modifier.clickable(onClick = onClick).tvFocusRing(RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, tint = textPrimary, modifier = Modifier.size(21.dp))
        Spacer(Modifier.height(2.dp))
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1) // в одну строку, без вторых переходов
    }
}
