/*
 * Stateless cards and a chip for the library screens, each taking its data and click callbacks
 * from the caller and taking its accent tint from LocalPalette. The Up Next card stacks a provider
 * badge and an optional progress bar over a 16:9 image, then three single-line texts below it. The
 * Coming up and connect cards are laid out inside GlassCard, which takes their click, while the Up
 * Next card handles tap and long-press on its image itself. The chip styles Material's FilterChip
 * so selection reads through the accent colour.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/** A filter chip in the accent colour, as the service and tab pickers use it. */
@Composable
internal fun SimklFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Only the selected container gets the accent, at 22% alpha; unselected chips keep the default
    // container, and just their label turns to the secondary text colour.
    val palette = LocalPalette.current
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = palette.accent.copy(alpha = 0.22f),
            selectedLabelColor = textPrimary,
            labelColor = textSecondary,
        ),
    )
}

/** An Up Next card: the next episode's still (or the poster) with progress, show, episode and source. */
@Composable
internal fun UpNextRow(card: UpNextCard, onClick: () -> Unit, onLongClick: () -> Unit) {
    val palette = LocalPalette.current
    // The one shape serves both the focus ring and the clip, so the ring follows the same rounded
    // corners as the image.
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.width(260.dp)) {
        // The focus ring comes before clip, so the clip does not cut it off, since clip only
        // affects the modifiers after it and the content. combinedClickable comes after clip, so
        // its press feedback stays inside the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .tvFocusRing(shape)
                .clip(shape)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        ) {
            // The poster is used only when episodeThumb is null. A blank but non-null thumb URL is
            // still passed on as it is.
            SafePosterImage(url = card.episodeThumb ?: card.poster, contentDescription = card.name, modifier = Modifier.fillMaxSize())
            // The outer padding moves the badge 8dp in from the corner. The inner padding, added
            // after background, makes the dark fill reach past the text.
            Text(
                card.provider,
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            // Without progress no bar is drawn. The value is clamped, so 1.3 draws a full bar and
            // -0.2 an empty one.
            card.progress?.let { progress ->
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomCenter),
                    color = palette.accent,
                    trackColor = Color.White.copy(alpha = 0.2f),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Each of the three lines is cut to one line with an ellipsis, so every card in a row
        // keeps the same height within its 260dp width.
        Text(card.name, color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(card.label, color = palette.accent, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(card.auto, color = textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A Coming up card: poster, show, episode and when it airs. */
@Composable
internal fun ComingUpRow(entry: ComingUpEntry, onClick: () -> Unit) {
    val palette = LocalPalette.current
    GlassCard(modifier = Modifier.width(280.dp), onClick = onClick) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The poster is sized 56 by 84dp, a 2:3 ratio, and clipped to rounded corners.
            SafePosterImage(
                url = entry.poster,
                contentDescription = entry.showName,
                modifier = Modifier.size(56.dp, 84.dp).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.showName, color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // For season 2, episode 5 and title Pilot this reads "S2 · E5 — Pilot". With a
                // null title it reads just "S2 · E5", while an empty title would still add the
                // dash.
                Text(
                    "S${entry.season} · E${entry.episode}" + (entry.episodeTitle?.let { " — $it" } ?: ""),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // The tint is drawn before the padding, so the badge's fill reaches 8dp past the
                // text on each side and 2dp above and below it.
                Text(
                    entry.badge,
                    color = palette.accent,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(palette.accent.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/** Invites linking Trakt or Simkl; [onConnect] opens the integrations screen. */
@Composable
internal fun ConnectCard(onConnect: () -> Unit) {
    val palette = LocalPalette.current
    // Tapping anywhere on the card calls onConnect, as the Connect button does.
    GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), onClick = onConnect) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Link, contentDescription = null, tint = palette.accent, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Connect Trakt or Simkl", color = textPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text("See what's up next, your watchlists and lists here.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onConnect) { Text("Connect", color = palette.accent) }
        }
    }
}
