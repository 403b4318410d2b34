/*
 * Draws one lazy-list settings card that shows the preferred autoplay stream quality and asks for
 * a quality picker when tapped. Three shared mutable states drive it: autoplay decides whether the
 * card reacts, autoplayQuality fills both the subtitle and the right-hand value, and
 * qualityPickerOpen is the only state it writes, set to true on click.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.AutoplayQualityItem(
    autoplay: MutableState<Boolean>,
    qualityPickerOpen: MutableState<Boolean>,
    autoplayQuality: MutableState<String>,
) {
    // Because autoplay is a MutableState, changing it recomposes the card, so the alpha and the
    // click check both see the new value.
    val enabled = autoplay.value
    // Dimmed and not clickable while autoplay is off
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .alpha(if (enabled) 1f else 0.45f),
        onClick = {
            if (enabled) {
                // Only ever sets true; nothing here resets it to false.
                qualityPickerOpen.value = true
            }
        },
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            SettingsIconTile(Icons.Filled.Sort, "Preferred quality")
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column the width left after the icon tile and trailing value,
            // pushing the value to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "Preferred quality",
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(2.dp))
                // "Auto" is matched by exact string comparison; any other value, e.g. "720p",
                // yields "Prefer 720p streams".
                Text(
                    if (autoplayQuality.value == "Auto") {
                        "Follow the quality order above"
                    } else {
                        "Prefer ${autoplayQuality.value} streams"
                    },
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The stored value is shown as is, so "Auto" appears here unchanged.
            Text(
                autoplayQuality.value,
                color = localPalette.current.accent,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
