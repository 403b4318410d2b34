// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which is not served here. It
// holds only what the app calls (ui/screens/PlayerSubtitlesContent.kt): the selectable Surface and
// SelectableSurfaceDefaults.colors/scale/shape, built on Compose foundation: the surface takes
// focus and clicks, and paints container/content colours and a scale for its focused, pressed,
// selected and disabled states as TV Material does.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

@Immutable
class SelectableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val selectedContainerColor: Color,
    internal val selectedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

@Immutable
class SelectableSurfaceScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
    internal val selectedScale: Float,
    internal val disabledScale: Float,
)

@Immutable
class SelectableSurfaceShape internal constructor(
    internal val shape: Shape,
    internal val focusedShape: Shape,
    internal val pressedShape: Shape,
    internal val selectedShape: Shape,
    internal val disabledShape: Shape,
)

object SelectableSurfaceDefaults {
    /**
     * These defaults are fixed colours in this stub, whereas the TV Material version is a
     * composable that takes its defaults from the MaterialTheme colour scheme.
     */
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        selectedContainerColor: Color = containerColor,
        selectedContentColor: Color = contentColor,
        disabledContainerColor: Color = Color.Transparent,
        disabledContentColor: Color = contentColor.copy(alpha = 0.38f),
    ) = SelectableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, selectedContainerColor, selectedContentColor,
        disabledContainerColor, disabledContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        selectedScale: Float = scale,
        disabledScale: Float = scale,
    ) = SelectableSurfaceScale(scale, focusedScale, pressedScale, selectedScale, disabledScale)

    fun shape(
        shape: Shape = RoundedCornerShape(8),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        selectedShape: Shape = shape,
        disabledShape: Shape = shape,
    ) = SelectableSurfaceShape(shape, focusedShape, pressedShape, selectedShape, disabledShape)
}

/**
 * A surface that can be selected: [onClick] runs on a tap or on the D-pad centre key while
 * focused. Pressed wins over focused, focused over selected, for colours, shape and scale.
 */
@Composable
fun Surface(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: SelectableSurfaceShape = SelectableSurfaceDefaults.shape(),
    colors: SelectableSurfaceColors = SelectableSurfaceDefaults.colors(),
    scale: SelectableSurfaceScale = SelectableSurfaceDefaults.scale(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // The stub keeps only single states, so a surface that is both focused and selected takes the
    // focused colour, shape and scale here, while TV Material has separate focused-selected,
    // pressed-selected and selected-disabled values for each.
    val container = when {
        !enabled -> colors.disabledContainerColor
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        selected -> colors.selectedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        !enabled -> colors.disabledContentColor
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        selected -> colors.selectedContentColor
        else -> colors.contentColor
    }
    val currentShape = when {
        !enabled -> shape.disabledShape
        pressed -> shape.pressedShape
        focused -> shape.focusedShape
        selected -> shape.selectedShape
        else -> shape.shape
    }
    val currentScale = when {
        !enabled -> scale.disabledScale
        pressed -> scale.pressedScale
        focused -> scale.focusedScale
        selected -> scale.selectedScale
        else -> scale.scale
    }
    // No border or glow is drawn and there is no long-click handler in this stub, unlike TV
    // Material's Surface, which takes a parameter for each.
    Box(
        modifier
            .graphicsLayer { scaleX = currentScale; scaleY = currentScale }
            .clip(currentShape)
            .background(container, currentShape)
            .selectable(
                selected = selected,
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
