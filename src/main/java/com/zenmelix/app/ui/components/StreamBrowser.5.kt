package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.SurfaceCard
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import java.util.Locale

// Shows the tab's logo when one is set, otherwise the first letter of its name in a circle.
@Composable
fun TabLogoOrLetter(
    name: String,
    logoUrl: String?,
    size: Dp = 18.dp
) {
    // A blank URL counts as no logo, so whitespace-only values fall through to the letter badge.
    if (!logoUrl.isNullOrBlank()) {
        SafePosterImage(
            logoUrl,
            null,
            Modifier.size(size).clip(CircleShape),
            ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            // Uses the first character after trimming, uppercased with Locale.ROOT so the result
            // doesn't depend on the device locale. For example, "  tmaddon" shows "T", and an
            // empty or all-space name shows "?".
            Text(
                text = name.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = textPrimary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun AddonTabs(
    state: StreamBrowserState,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // The full-size row is hidden when there are two or fewer tabs. Compact mode always renders,
    // even with zero tabs.
    if (!compact && state.tabs.size <= 2) return
    val palette = localPalette.current
    val orderedTabs = if (compact) {
        // sortedWith is stable, so tabs with the same rank keep their incoming order. Only the
        // compact row is reordered.
        state.tabs.sortedWith { left, right ->
            // The "all" tab comes first, then the preferred addons, then the rest.
            fun Rank(tab: StreamTab): Int = when {
                // The "all" tab is matched by key, while addons are matched by label, ignoring
                // case.
                tab.key == "__all__" -> 0
                tab.label.equals("PlavioHD", ignoreCase = true) -> 1
                tab.label.equals("TMAddon", ignoreCase = true) -> 2
                tab.label.equals("StAddon", ignoreCase = true) -> 3
                else -> 4
            }
            Rank(left).compareTo(Rank(right))
        }
    } else {
        state.tabs
    }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)
    ) {
        // LazyRow throws on duplicate keys, so every tab.key must be unique.
        items(orderedTabs.size, key = { orderedTabs[it].key }) { index ->
            val tab = orderedTabs[index]
            // Selection compares keys, not labels, so two tabs with the same label are still told
            // apart.
            val isSelected = tab.key == state.selectedTabKey
            val tabShape = if (compact) CircleShape else RoundedCornerShape(24.dp)
            val tabBrush = if (isSelected) {
                // When selected, the "all" tab uses the primary/secondary gradient so it stands
                // apart from addon tabs.
                if (tab.key == "__all__") {
                    Brush.horizontalGradient(listOf(palette.primary, palette.secondary))
                } else {
                    Brush.horizontalGradient(listOf(palette.gradientStart, palette.gradientEnd))
                }
            } else {
                Brush.linearGradient(listOf(Color.White.copy(alpha = if (compact) 0.08f else 0.10f), Color.White.copy(alpha = if (compact) 0.05f else 0.07f)))
            }
            // The clip comes before the background and clickable so the fill and the touch ripple
            // follow the pill shape. The padding comes after clickable, so the whole pill is
            // tappable.
            Row(
                modifier = Modifier
                    .clip(tabShape)
                    .background(tabBrush, tabShape)
                    .border(
                        width = if (compact) 1.dp else 1.5.dp,
                        brush = if (isSelected) {
                            Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.20f), Color.White.copy(alpha = 0.10f)))
                        } else {
                            Brush.horizontalGradient(listOf(Color.White.copy(alpha = if (compact) 0.16f else 0.12f), Color.White.copy(alpha = if (compact) 0.12f else 0.08f)))
                        },
                        shape = tabShape
                    )
                    .clickable { state.selectTab(tab) }
                    .then(if (compact) Modifier.width(42.dp) else Modifier)
                    .padding(horizontal = if (compact) 8.dp else 18.dp, vertical = if (compact) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(10.dp)
            ) {
                TabLogoOrLetter(name = tab.label, logoUrl = tab.logoUrl)
                // Compact tabs are a fixed 42dp wide and show only the logo or letter, with no
                // label.
                if (!compact) {
                    Text(
                        text = tab.label,
                        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.92f),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
fun QualityPills(
    state: StreamBrowserState,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // No qualities means no row in either mode.
    if (state.qualities.isEmpty()) return
    // Compact mode still shows "All" plus a lone quality, while the full-size row needs at least
    // two.
    if (!compact && state.qualities.size <= 1) return

    val palette = localPalette.current

    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (compact) 8.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)
    ) {
        // Keys must stay unique across the row, so a quality named "all", or a repeated quality,
        // would collide here or in the items below.
        item(key = "quality_all") {
            // "All" is highlighted only when selectedQuality equals ALL_QUALITIES.
            val isAll = state.selectedQuality == ALL_QUALITIES
            val shape = if (compact) CircleShape else RoundedCornerShape(20.dp)
            Box(
                modifier = Modifier
                    .clip(shape)
                    .background(if (isAll) palette.primary else SurfaceCard, shape)
                    .clickable { state.selectQuality(ALL_QUALITIES) }
                    .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 6.dp else 8.dp)
            ) {
                Text(
                    text = if (compact) "All" else "All Qualities",
                    color = if (isAll) Color.White else Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        items(state.qualities.size, key = { "quality_${state.qualities[it]}" }) { index ->
            val quality = state.qualities[index]
            val isSelected = quality == state.selectedQuality
            val shape = if (compact) CircleShape else RoundedCornerShape(20.dp)

            Box(
                modifier = Modifier
                    .clip(shape)
                    .background(if (isSelected) palette.primary else SurfaceCard, shape)
                    .clickable { state.selectQuality(quality) }
                    .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 6.dp else 8.dp)
            ) {
                Text(
                    text = quality,
                    color = if (isSelected) Color.White else Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
