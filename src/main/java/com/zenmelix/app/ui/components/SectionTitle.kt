/*
 * Lays out a padded heading row with a weighted text column and, only when onClick is given, a
 * trailing chevron. The same null check decides whether the row can take focus and taps, so a
 * plain heading can do neither.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Heading above a horizontal row. A blank [subtitle] is not shown. With [onClick] the heading is
 * tappable and ends with a chevron (e.g. "open the whole catalog").
 */
@Composable
fun SectionTitle(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // The focus ring and clickable are added only for a tappable heading. Because
                    // padding comes after them, the whole padded row is the touch target, not just
                    // the text.
                    Modifier.tvFocusRing(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
                } else Modifier
            )
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 reserves space for the chevron, so a long title ellipsizes on one line instead
        // of pushing the chevron off the edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A subtitle made only of spaces counts as blank and is dropped, leaving just the
            // title line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The chevron has no content description; the row's click is the only action it marks.
        if (onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = textSecondary,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
