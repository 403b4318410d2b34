/*
 * Renders one add-on row of a lazy list, taking the add-on by index from the list it was built
 * with. Tapping the row removes nothing. It only writes that add-on into the shared confirmRemove
 * state, and code observing that state decides what follows. The enabled flag changes only the
 * background tint. The version line appears only when a version is present.
 */
package com.zenmelix.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

// Row in the TV add-ons list; clicking it marks the add-on for removal confirmation.
class TvAddonSetupItemContent(
    private val items: List<InstalledAddon>,
    private val confirmRemove: MutableState<InstalledAddon?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val addon = items[index]
        // One shape serves the clip, the border and the focus ring so their outlines match.
        val ringShape = RoundedCornerShape(14.dp)

        // Enabled rows get textPrimary at 6% alpha; disabled rows get textSecondary at 8%.
        val baseBg = if (addon.enabled) {
            textPrimary.copy(alpha = 0.06f)
        } else {
            textSecondary.copy(alpha = 0.08f)
        }

        // Clip comes before background so the fill is rounded, and padding comes last so the
        // padded area is still clickable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ringShape)
                .background(baseBg)
                .border(1.dp, glassBorder, ringShape)
                .tvFocusRing(ringShape)
                .clickable { confirmRemove.value = addon }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all remaining width, which pushes the icon to the right
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = addon.name,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank version skips the line, so a bare "v" never shows; version "1.2" renders
                // as "v1.2".
                if (addon.version.isNotBlank()) {
                    Text(
                        text = "v${addon.version}",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // The icon has no click handler of its own, so the row's click covers it.
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Remove ${addon.name}",
                tint = Color(0xFFFF6B6B),
                modifier = Modifier.size(26.dp),
            )
        }
    }
}
