/*
 * Adapts Compose UI to Android TV by detecting a television and a low-end box, then offering
 * modifiers that draw a green focus highlight, map remote and d-pad keys to player callbacks, and
 * pull focus into sheets and modal panels. Each composable modifier returns its receiver unchanged
 * when the device is not a TV, so phone layouts are left untouched. The focus modifiers pair a
 * remembered FocusRequester with a LaunchedEffect that runs after the returned chain, which
 * attaches that requester, is applied. Focus requests are wrapped in runCatching so a call made
 * too early does not throw.
 */
package com.zenmelix.app.ui.tv

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Used at full opacity for the focus stroke and at 28% alpha for the fill behind the focused
 * content.
 */
val TvFocusGreen = Color(0xFF4ADE80)

fun Context.isTelevision(): Boolean {
    // If the UiModeManager service is unavailable, the mode type falls back to the masked uiMode
    // bits of the current configuration; either way only the television type yields true.
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return (uiModeManager?.currentModeType
        ?: (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)) == Configuration.UI_MODE_TYPE_TELEVISION
}

@Composable
fun rememberIsTv(): Boolean {
    val context = LocalContext.current
    // Keyless remember computes this once per call site and keeps it across recompositions, so the
    // early returns in the modifiers below always take the same branch and their later remember
    // calls stay in a stable order.
    return remember { context.isTelevision() }
}

@Composable
fun rememberIsLowEndTv(): Boolean {
    val context = LocalContext.current
    return remember {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Any one condition marks the device low-end: the low-RAM flag, API level 28 or lower, or
        // a per-app heap class of 192 MB or less. For example, memoryClass 192 gives true and 256
        // gives false; a missing ActivityManager falls back to 256, so that clause is then false.
        activityManager?.isLowRamDevice == true ||
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
            (activityManager?.memoryClass ?: 256) <= 192
    }
}

private fun DrawScope.drawOutlineCompat(
    outline: Outline,
    color: Color,
    style: DrawStyle = Fill,
) {
    // Rounded outlines are drawn with the top-left corner radius for all four corners; generic
    // shapes are drawn from their path.
    when (outline) {
        is Outline.Rectangle -> drawRect(
            color = color,
            topLeft = outline.rect.topLeft,
            size = outline.rect.size,
            style = style,
        )

        is Outline.Rounded -> drawRoundRect(
            color = color,
            topLeft = Offset(outline.roundRect.left, outline.roundRect.top),
            size = Size(outline.roundRect.width, outline.roundRect.height),
            cornerRadius = outline.roundRect.topLeftCornerRadius,
            style = style,
        )

        is Outline.Generic -> drawPath(
            path = outline.path,
            color = color,
            style = style,
        )
    }
}

/**
 * Android TV focus affordance: a filled highlight and an outline ring around the
 * focused element. The scale animation is skipped on low-end boxes.
 */
@Composable
fun Modifier.tvFocusRing(
    shape: Shape = RoundedCornerShape(16.dp),
    clickable: Boolean = false,
): Modifier {
    val isTv = rememberIsTv()
    if (!isTv) return this
    val isLowEndTv = rememberIsLowEndTv()
    val focused = remember { mutableStateOf(false) }
    val scale = remember { Animatable(initialValue = 1f) }

    // Restarts whenever focus flips, animating toward 1.08 on focus and back to 1 on blur over 100
    // ms; on low-end boxes the scale stays at 1.
    LaunchedEffect(focused.value, isLowEndTv) {
        if (!isLowEndTv) {
            scale.animateTo(
                targetValue = if (focused.value) 1.08f else 1f,
                animationSpec = tween(durationMillis = 100, easing = FastOutSlowInEasing),
            )
        }
    }

    // Focus counts when this node or any descendant holds it, so a ring can wrap a child that is
    // the actual focus target.
    return this
        .onFocusChanged { focused.value = it.isFocused || it.hasFocus }
        .then(if (clickable) Modifier.focusable() else Modifier)
        .padding(6.dp)
        .graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        }
        .drawWithContent {
            // The translucent fill is drawn before the content so it sits behind it, while the
            // stroke is drawn after the content so it stays visible on top.
            if (focused.value) {
                val outline = shape.createOutline(size, layoutDirection, this)
                drawOutlineCompat(outline, TvFocusGreen.copy(alpha = 0.28f))
            }
            drawContent()
            if (focused.value) {
                val outline = shape.createOutline(size, layoutDirection, this)
                drawOutlineCompat(outline, TvFocusGreen, style = Stroke(width = 6.dp.toPx()))
            }
        }
}

@Composable
fun Modifier.tvPlayerKeys(
    onTogglePlay: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onVolumeBy: (Int) -> Unit,
    onShowControls: () -> Unit,
    onBack: () -> Unit,
    enabled: Boolean = true,
): Modifier {
    val isTv = rememberIsTv()
    if (!isTv) return this
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(enabled) {
        if (enabled) {
            // Asks for focus each time the handler becomes enabled, so the player captures d-pad
            // keys.
            runCatching { focusRequester.requestFocus() }
        }
    }

    BackHandler(enabled = enabled, onBack = onBack)

    return this
        .focusRequester(focusRequester)
        .onPreviewKeyEvent { event ->
            if (!enabled) return@onPreviewKeyEvent false
            when (event.key) {
                // Back and Escape are consumed on both down and up but act only on key-up, so one
                // press calls onBack once.
                Key.Back, Key.Escape -> {
                    if (event.type == KeyEventType.KeyUp) onBack()
                    true
                }

                else -> false
            }
        }
        .onKeyEvent { event ->
            if (!enabled) return@onKeyEvent false
            val down = event.type == KeyEventType.KeyDown
            // The repeat count is 0 on the first down event and climbs while the key is held.
            val repeat = event.nativeKeyEvent.repeatCount

            // Seek step grows while the d-pad key is held down.
            val seekStep = when {
                // Example: the first press seeks 10 s, repeats 5 through 12 seek 30 s each, and
                // from repeat 13 onward each event seeks 60 s.
                repeat > 12 -> 60_000L
                repeat > 4 -> 30_000L
                else -> 10_000L
            }

            when (event.key) {
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    // Requiring repeat 0 keeps a held center or play key from toggling playback
                    // over and over.
                    if (down && repeat == 0) {
                        onTogglePlay()
                        onShowControls()
                    }
                    true
                }

                Key.DirectionLeft -> {
                    if (down) {
                        onSeekBy(-seekStep)
                        onShowControls()
                    }
                    true
                }

                Key.DirectionRight -> {
                    if (down) {
                        onSeekBy(seekStep)
                        onShowControls()
                    }
                    true
                }

                // Rewind and fast-forward always step 30 s regardless of hold time and do not
                // reveal the controls.
                Key.MediaRewind -> {
                    if (down) onSeekBy(-30_000L)
                    true
                }

                Key.MediaFastForward -> {
                    if (down) onSeekBy(30_000L)
                    true
                }

                // Each down event, including repeats, steps the volume by one unit.
                Key.DirectionUp -> {
                    if (down) {
                        onVolumeBy(1)
                        onShowControls()
                    }
                    true
                }

                Key.DirectionDown -> {
                    if (down) {
                        onVolumeBy(-1)
                        onShowControls()
                    }
                    true
                }

                else -> false
            }
        }
        .focusable()
}

/**
 * Give focus into a just-opened inline panel. A small retry loop keeps requesting
 * focus until it succeeds or the panel already holds focus.
 */
@Composable
fun Modifier.tvSheetFocus(): Modifier {
    val isTv = rememberIsTv()
    if (!isTv) return this
    val focusRequester = remember { FocusRequester() }
    val hasFocus = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Up to eight attempts: the first after 600 ms, then every 250 ms, so retries end about
        // 2350 ms after entering composition.
        repeat(8) { attempt ->
            delay(if (attempt == 0) 600L else 250L)
            if (hasFocus.value) return@LaunchedEffect
            // Success means only that requestFocus did not throw; the loop stops on the first such
            // call.
            val moved = runCatching { focusRequester.requestFocus() }.isSuccess
            if (moved) return@LaunchedEffect
        }
    }

    return this
        .onFocusChanged { hasFocus.value = it.hasFocus }
        .focusRequester(focusRequester)
        .focusGroup()
}

/**
 * Makes this element unfocusable while [blocked] is true.
 */
fun Modifier.tvFocusBlocked(blocked: Boolean): Modifier =
    if (blocked) focusProperties { canFocus = false } else this

/**
 * Put a modal panel in its own focus group, request focus into it when opened
 * and prevent D-pad traversal from leaving it.
 */
@Composable
fun Modifier.tvModalFocus(open: Boolean = true): Modifier {
    val isTv = rememberIsTv()
    if (!isTv) return this
    val focusRequester = remember { FocusRequester() }

    // Re-requests focus every time the panel switches to open.
    LaunchedEffect(open) {
        if (open) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    return this
        .focusRequester(focusRequester)
        .focusProperties { exit = { FocusRequester.Cancel } }
        .focusGroup()
}
