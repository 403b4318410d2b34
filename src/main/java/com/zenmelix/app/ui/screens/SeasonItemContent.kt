/*
 * Draws one season tile for a lazy row. The list index is turned into a season number, which is
 * checked against the view model's selected season, and the tile shows a poster card with an
 * overlaid label and a pill badge underneath. Tapping anywhere on the tile passes that season and
 * the shared meta to vm.selectSeason. The view model holds the selection, and each composition
 * reads it, so the highlight follows selectedSeason. Season 0 is labelled as specials and any
 * other number as its season number. Every tile uses the same artwork: meta's poster, or its
 * background when there is no poster.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextSecondary

/** Un poster de temporada cinemático: cromo premium + gradiente + badge tintado. */
internal class SeasonItemContent(
        private val items: List<Int>,
        private val vm: DetailViewModel,
        private val meta: MetaDetail
) {
    /**
     * Operator invoke lets the instance be called like a composable function with the item scope
     * and index. The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Season number for this tile. A value of 0 switches both labels to the specials text.
        val s = items[index]
        // Plain equality with the view model's selection. If items holds the same number twice,
        // both tiles highlight together.
        val sel = vm.selectedSeason == s
        // The palette comes from the composition local. Its accent and accent2 colours drive the
        // shadow, the selected border gradient and the selected badge.
        val palette = LocalPalette.current
        // One shape is shared by the shadow, the border and the clip, so the glow, the outline and
        // the clipped image corners all follow the same 14dp curve.
        val shape = RoundedCornerShape(14.dp)

        // The fixed 92dp width sets the tile size. Because the click handler sits on the whole
        // column, the poster and the badge are both tap targets.
        Column(
                modifier = Modifier.width(92.dp).clickable { vm.selectSeason(s, meta) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 2:3 aspect ratio on the 92dp width makes the card 138dp tall (92 divided by
            // 2/3). Shadow comes before clip so the accent glow is drawn outside the clipped area.
            // When selected, the card gets a 12dp tinted glow and a 2dp gradient border. Otherwise
            // it has no elevation and a faint 1dp white border.
            Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                            // Stage-light acento en el seleccionado
                            .shadow(
                                    elevation = if (sel) 12.dp else 0.dp,
                                    shape = shape,
                                    ambientColor = palette.accent.copy(alpha = 0.55f),
                                    spotColor = palette.accent.copy(alpha = 0.55f)
                            )
                            .then(
                                    if (sel)
                                            Modifier.border(
                                                    2.dp,
                                                    Brush.linearGradient(
                                                            listOf(palette.accent, palette.accent2)
                                                    ),
                                                    shape
                                            )
                                    else Modifier.border(1.dp, Color.White.copy(alpha = 0.1f), shape)
                            )
                            .clip(shape)
            ) {
                // Sin póster, cae al fondo.
                SafePosterImage(
                        url = meta.poster ?: meta.background,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                )
                // Gradiente inferior para legibilidad del label
                Box(
                        modifier =
                                Modifier.fillMaxSize()
                                        .background(
                                                Brush.verticalGradient(
                                                        listOf(
                                                                Color.Transparent,
                                                                Color.Black.copy(alpha = 0.55f)
                                                        )
                                                )
                                        )
                )
                // Label inferior pegado al borde con letter-spacing premium
                Text(
                        text = if (s == 0) "SPECIALS" else "SEASON $s",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 7.dp)
                )
            }
            // Fixed 8dp gap between the poster card and the badge below it.
            Spacer(modifier = Modifier.height(8.dp))
            // Badge label bajo el poster, tintado con el acento
            Box(
                    modifier =
                            Modifier.then(
                                            if (sel)
                                                    Modifier.background(
                                                            Brush.horizontalGradient(
                                                                    listOf(
                                                                            palette.accent,
                                                                            palette.accent2
                                                                    )
                                                            ),
                                                            RoundedCornerShape(50)
                                                    )
                                            else
                                                    Modifier.background(
                                                            Color.White.copy(alpha = 0.06f),
                                                            RoundedCornerShape(50)
                                                    )
                                    )
                            .padding(horizontal = 12.dp, vertical = 4.dp)
            ) {
                // The badge text uses mixed case, while the overlay uses capitals. Its colour is a
                // fixed dark tone on the selected accent gradient pill and TextSecondary on the
                // faint unselected pill. RoundedCornerShape(50) means 50 percent corners, which
                // gives the pill its fully rounded ends.
                Text(
                        text = if (s == 0) "Specials" else "Season $s",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (sel) Color(0xFF04140B) else TextSecondary,
                        fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
