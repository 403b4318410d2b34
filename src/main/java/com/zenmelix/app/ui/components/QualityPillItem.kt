/*
 * Draws one quality pill in a lazy list. The label is read from items by index and compared with
 * selectedQuality on the shared StreamBrowserState. Together, the selection and the compact flag
 * set the fill, border, text colour, weight and padding. Clicks go to qualityPillSelect and
 * accessibility state goes to qualityPillSemantics; both are defined elsewhere.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import java.util.Locale

private class QualityPillItem(
    private val items: List<String>,
    private val state: StreamBrowserState,
    private val compact: Boolean,
    private val palette: AppPalette
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val q = items[index]
        // Selection uses plain string equality, so duplicate labels in items would all show as
        // selected.
        val selected = state.selectedQuality == q
        // Modifier order matters. Clip comes before background, so the fill follows the pill
        // shape; RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends.
        // Clickable and the focus ring come before padding, so the whole padded pill takes taps
        // and shows the ring.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    when {
                        // This compact-selected case must come before the plain selected case, or
                        // compact pills would get the translucent fill. The black text below
                        // relies on this solid accent.
                        selected && compact -> palette.accent
                        selected -> palette.accent.copy(alpha = 0.22f)
                        else -> Color.White.copy(alpha = 0.06f)
                    },
                )
                .border(1.dp, if (selected) palette.accent else glassBorder, RoundedCornerShape(50))
                .clickable(
                    role = Role.RadioButton,
                    onClick = remember(state, selected, q) { { qualityPillSelect(state, selected, q) } },
                )
                .semantics { qualityPillSemantics(selected) }
                .tvFocusRing(RoundedCornerShape(50))
                .padding(
                    horizontal = if (compact) 11.dp else 14.dp,
                    vertical = if (compact) 6.dp else 8.dp,
                ),
        ) {
            // Locale.ROOT keeps the label's casing the same on every device, whatever the user's
            // locale.
            Text(
                text = q.uppercase(Locale.ROOT),
                color = if (selected && compact) Color.Black else if (selected) textPrimary else textSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
