/*
 * Draws one pill-shaped tab chip for a lazy row. invoke reads the tab at itemIndex and compares
 * its key with tabState.selectedKey. That one flag picks the fill, the border, the text colour and
 * the font weight. A click goes to a PickerTabClick built from the shared tabState and this tab.
 * Only the chip at index 0 attaches firstTabFocus, so that requester has a target only once the
 * first item is composed. The logo shows unless a settings store exists with streamAddonLogos
 * turned off.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.components.StreamTab
import com.zenmelix.app.ui.components.TabLogoOrLetter
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** One selectable tab chip in the source picker's tab row; the first chip takes the initial focus. */
internal class PickerTabItemContent(
    private val items: List<StreamTab>,
    private val tabState: PickerTabState,
    private val firstTabFocus: FocusRequester,
    private val palette: AppPalette,
    private val settings: SettingsStore?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // itemIndex must lie within items; an index out of range throws instead of drawing an
        // empty chip.
        val tab = items[itemIndex]
        // Selection is matched by key, not by position, so reordering items keeps the same chip
        // highlighted; if two tabs share a key, both are drawn as selected.
        val sel = tab.key == tabState.selectedKey

        Box(
            modifier = Modifier
                .then(
                    if (itemIndex == 0) {
                        // Only the first chip carries the shared requester, so focus requests
                        // through firstTabFocus have no node to move to until item 0 is in
                        // composition.
                        Modifier.focusRequester(firstTabFocus)
                    } else {
                        Modifier
                    },
                )
                .tvFocusRing(shape = RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(
                    if (sel) {
                        // A selected chip gets a 22% accent tint and a full-accent border; an
                        // unselected one gets a 6% white wash and the glassBorder outline.
                        palette.accent.copy(alpha = 0.22f)
                    } else {
                        Color.White.copy(alpha = 0.06f)
                    },
                )
                .border(
                    1.dp,
                    if (sel) palette.accent else glassBorder,
                    RoundedCornerShape(50),
                )
                .clickable(
                    onClick =
                        remember(tabState, tab) {
                            // Keyed on tabState and tab, so the same click object is reused across
                            // recompositions and rebuilt only when either one changes.
                            PickerTabClick(tabState, tab)
                        },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null settings store counts as logos on; only a store with streamAddonLogos
                // false hides both the logo and its 6 dp spacer, leaving the text flush left.
                if (settings == null || settings.streamAddonLogos) {
                    TabLogoOrLetter(
                        tab.label,
                        tab.logo,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = "${tab.label} · ${tab.count}",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (sel) textPrimary else textSecondary,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
