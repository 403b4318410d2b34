/*
 * Draws the top banner of a lazy list as a 200dp box in three layers. The first layer is the
 * backdrop image, the second a gradient that fades into the palette background, and the third the
 * title and a metadata line in the bottom-left corner. All values come from the constructor
 * fields, and invoke is called with a LazyItemScope. Later children of the Box are drawn over
 * earlier ones, so the order image, gradient, text is what keeps the text above the picture.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.accentStarText
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

internal class PickerBannerItem(
    private val detail: MetaDetail,
    private val palette: AppPalette,
    private val streams: List<StreamItem>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        Box(modifier = Modifier.fillMaxWidth().height(200.dp)) {
            // The poster is used only when background is null. A blank but non-null background is
            // passed on as it is.
            SafePosterImage(
                url = detail.background ?: detail.poster,
                contentDescription = "${detail.name} banner",
                modifier = Modifier.fillMaxSize(),
            )
            // Transparent at the top and the full palette background at the bottom, so the
            // banner's lower edge blends into the screen background under the text.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            palette.background.copy(alpha = 0.7f),
                            palette.background,
                        ),
                    ),
                ),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Text(
                    detail.name,
                    color = textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
                Spacer(Modifier.height(2.dp))
                // Joins up to three parts with " · " and drops any that are null or blank. For
                // example, 12 streams, a blank releaseInfo and a rating of "7.8" give "12 sources
                // available · ★ 7.8". The rating is used only when it is non-blank. The accent
                // passed to accentStarText comes from localPalette.current, not from the palette
                // field that the gradient uses.
                Text(
                    accentStarText(
                        listOf(
                            "${streams.size} sources available",
                            detail.releaseInfo?.ifBlank { null },
                            detail.imdbRating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                        ).filterNotNull().joinToString(" · "),
                        accent = localPalette.current.accent,
                    ),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
