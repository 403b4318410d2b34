package com.zenmelix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

// Rows shared by the settings screens. Every row starts its text 74dp in (16dp padding, 40dp icon
// tile, 18dp gap), which is where the dividers of SettingsGroup and FoldedSettingsCardRows start.

/** The accent icon on a faint tile that leads every settings row. */
@Composable
private fun SettingsRowIcon(icon: ImageVector) {
    val accent = LocalPalette.current.accent
    Box(
        Modifier
            .size(40.dp)
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
    }
}

/** Title and subtitle column of a settings row; a blank subtitle is left out. */
@Composable
private fun SettingsRowText(title: String, subtitle: String?, modifier: Modifier) {
    Column(modifier) {
        Text(title, color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Hairline between two rows, from the text start to the right edge. */
@Composable
private fun SettingsDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 74.dp, end = 16.dp)
            .height(1.dp)
            .background(textSecondary.copy(alpha = 0.16f))
    )
}

/**
 * A row that opens something (a screen, a picker): icon, title, subtitle and a chevron. With
 * [showSubBelow] false the subtitle moves to the right end of the row, before the chevron, on one
 * line.
 */
@Composable
fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    showSubBelow: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusRing(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowIcon(icon)
        Spacer(Modifier.width(18.dp))
        if (showSubBelow) {
            SettingsRowText(title, subtitle, Modifier.weight(1f))
        } else {
            SettingsRowText(title, null, Modifier.weight(1f))
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 8.dp).weight(1f, fill = false),
                )
            }
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = textSecondary,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * A row with a switch. The whole row toggles: a tap sends the opposite of [checked] to
 * [onCheckedChange]; the switch shows [checked] only, so the caller's state decides what it
 * reads. With [showDivider] a hairline is drawn under the row.
 */
@Composable
fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    showDivider: Boolean = false,
) {
    val accent = LocalPalette.current.accent
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusRing(RoundedCornerShape(16.dp))
                .clickable { onCheckedChange(!checked) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsRowIcon(icon)
            Spacer(Modifier.width(18.dp))
            SettingsRowText(title, subtitle, Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = accent,
                    checkedThumbColor = LocalPalette.current.onAccent,
                ),
            )
        }
        if (showDivider) SettingsDivider()
    }
}

/** A glass card holding settings rows, one composable per row, with a hairline between rows. */
@Composable
fun SettingsGroup(vararg rows: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .liquidGlass(RoundedCornerShape(20.dp)),
    ) {
        rows.forEachIndexed { index, row ->
            if (index > 0) SettingsDivider()
            row()
        }
    }
}

/** A glass card around free-form settings content (rows, fields, text). */
@Composable
fun SettingsGroup(content: @Composable () -> Unit) {
    SettingsGroup(*arrayOf(content))
}

/**
 * A card that folds a section of the settings hub: the header row (icon, title, one-line
 * [summary], chevron that turns when open) toggles [expanded] through [onToggle]; while open the
 * section's [entries] follow, each below a hairline.
 */
@Composable
internal fun FoldedSettingsCard(
    icon: ImageVector,
    title: String,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    entries: List<SettingsEntry>,
) {
    val chevronTurn by animateFloatAsState(if (expanded) 180f else 0f, label = "foldChevron")
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .liquidGlass(RoundedCornerShape(20.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusRing(RoundedCornerShape(16.dp))
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsRowIcon(icon)
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    summary,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = if (expanded) "Collapse" else "Expand",
                tint = textSecondary,
                modifier = Modifier.rotate(chevronTurn),
            )
        }
        AnimatedVisibility(visible = expanded, enter = expandVertically(), exit = shrinkVertically()) {
            Column { FoldedSettingsCardRows(entries) }
        }
    }
}
