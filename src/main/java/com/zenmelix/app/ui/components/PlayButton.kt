/*
 * Renders a stadium-shaped gradient button split into two tap targets: the weighted left column
 * plays, and an optional round button on the right opens the source list. The left column stacks
 * the icon-and-label row over the progress bar, so the label stays centred in whatever height the
 * bar leaves. Only onClick and onMicClick leave the component; progress is display only.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * The accent "Watch Now" pill of the detail page. A [progress] between 0 and 1 draws the watched
 * part as a thin bar along its bottom edge (continue watching). With [onMicClick] the pill ends
 * in a round button that opens the full source list instead of playing.
 */
@Composable
fun PlayButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Watch Now",
    progress: Float? = null,
    onMicClick: (() -> Unit)? = null,
) {
    val palette = LocalPalette.current
    // The 50 is a percentage, so each corner radius is half the height and the ends are fully
    // round.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .height(52.dp)
            .tvFocusRing(shape)
            .clip(shape)
            .background(palette.gradient, shape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click handler sits on this column rather than on the outer row, so a tap on the list
        // button never also starts playback.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onClick),
        ) {
            // Weight 1 inside the column lets this row take the full 52dp, minus the 3dp bar when
            // the bar is drawn.
            Row(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = palette.onAccent)
                Spacer(Modifier.width(8.dp))
                Text(
                    label,
                    color = palette.onAccent,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Out-of-range progress is clamped: 1.4 draws a full bar, and -0.2 becomes 0, which
            // draws no bar at all, the same as null.
            val fraction = progress?.coerceIn(0f, 1f)
            if (fraction != null && fraction > 0f) {
                // A faint track at 25% alpha spans the full width, and the solid part covers the
                // watched fraction from the start; for example, 0.35 fills 35%.
                Box(Modifier.fillMaxWidth().height(3.dp).background(palette.onAccent.copy(alpha = 0.25f))) {
                    Box(Modifier.fillMaxWidth(fraction).height(3.dp).background(palette.onAccent))
                }
            }
        }
        if (onMicClick != null) {
            // End padding of 6dp keeps the 40dp circle inside the pill's rounded end.
            Box(
                Modifier
                    .padding(end = 6.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(palette.onAccent.copy(alpha = 0.16f), CircleShape)
                    .clickable(onClick = onMicClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.List,
                    contentDescription = "All sources",
                    tint = palette.onAccent,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
