/*
 * Draws the pieces of an episode picker: an episode card and a season pill. Everything they show
 * comes from flags the caller passes in. Selection tints the background and thickens the border.
 * rowHideEpisodeDetails blurs the still and masks the title and overview. hideEpisodeDetails
 * decides whether the reveal/hide toggle is drawn at all, and watched adds a check badge. Neither
 * composable keeps state: taps only call back, so a tap changes what is shown only once the caller
 * flips the matching flag and recomposes.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * One episode of the episode row: still, "S1 · E2" label, title and overview. While
 * [rowHideEpisodeDetails] is set the still is blurred and title and overview are replaced, with a
 * reveal button; a revealed episode of a hidden list gets a button to hide it again.
 */
@Composable
internal fun EpisodeCardA(
    video: Video,
    isSelected: Boolean,
    rowHideEpisodeDetails: Boolean,
    watched: Boolean,
    hideEpisodeDetails: Boolean,
    isTvDetail: Boolean,
    onSelect: () -> Unit,
    onReveal: () -> Unit,
    onHide: () -> Unit,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(14.dp)
    // The card is 260dp wide on a TV detail screen and 220dp elsewhere. The clip comes before the
    // background, border and clickable, so the fill and the touch feedback follow the rounded
    // corners.
    Column(
        modifier = Modifier
            .width(if (isTvDetail) 260.dp else 220.dp)
            .tvFocusRing(shape)
            .clip(shape)
            .background(if (isSelected) palette.accent.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.05f))
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) palette.accent else glassBorder, shape)
            .clickable(onClick = onSelect),
    ) {
        // The height comes from the width at 16:9: a 220dp card gives a still about 123.75dp tall,
        // and a 260dp card about 146.25dp.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // While hidden, the content description is null as well as the image blurred, so
            // accessibility services do not read out the title that the blur is hiding.
            SafePosterImage(
                url = video.thumbnail,
                contentDescription = if (rowHideEpisodeDetails) null else video.title,
                modifier = Modifier.fillMaxSize().then(if (rowHideEpisodeDetails) Modifier.blur(18.dp) else Modifier),
            )
            // The watched badge sits in the still's top-end corner, so it never overlaps the
            // reveal toggle at the bottom end.
            if (watched) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp)
                        .background(palette.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = "Watched", tint = palette.accentText, modifier = Modifier.size(14.dp))
                }
            }
            // The reveal/hide control only exists while hiding is on.
            if (hideEpisodeDetails) {
                // The toggle has its own clickable nested inside the card's clickable. A tap on it
                // runs onReveal or onHide rather than onSelect.
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(6.dp).size(30.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable(onClick = if (rowHideEpisodeDetails) onReveal else onHide),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (rowHideEpisodeDetails) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = if (rowHideEpisodeDetails) "Reveal episode" else "Hide episode",
                        tint = Color.White,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Season 0 is labelled as a special: season 0 episode 3 reads "Special · E3", and
                // season 1 episode 2 reads "S1 · E2".
                Text(
                    if (video.season == 0) "Special · E${video.episode}" else "S${video.season} · E${video.episode}",
                    color = if (isSelected) palette.accent else textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Only the first ten characters of the release value are kept; a blank result
                // shows no date text at all.
                video.released?.take(10)?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(2.dp))
            // While hidden, the label is always "Episode N", even when a title exists. A blank
            // title falls back to the same label.
            Text(
                if (rowHideEpisodeDetails) "Episode ${video.episode}" else video.title.ifBlank { "Episode ${video.episode}" },
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null when the overview is missing or blank, or while details are hidden.
            val overview = video.overview?.takeIf { it.isNotBlank() && !rowHideEpisodeDetails }
            // minLines = 2 reserves two lines even for empty text, so every card in the row has
            // the same height.
            Text(
                overview ?: if (rowHideEpisodeDetails) "Details hidden" else "",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A season pill of the compact seasons row: accent gradient when selected; season 0 reads "Specials". */
@Composable
internal fun SeasonChip(
    season: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which makes a full pill
    // whatever the label width.
    val shape = RoundedCornerShape(50)
    // A selected pill uses the gradient fill and no border; an unselected one gets a faint white
    // fill plus a glass border.
    Box(
        modifier = Modifier
            .tvFocusRing(shape)
            .clip(shape)
            .then(
                if (selected) Modifier.background(palette.gradient, shape)
                else Modifier.background(Color.White.copy(alpha = 0.06f), shape).border(1.dp, glassBorder, shape),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Season 0 reads "Specials"; any other number reads "Season N".
        Text(
            text = if (season == 0) "Specials" else "Season $season",
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) palette.onAccent else textSecondary,
            fontWeight = FontWeight.Bold,
        )
    }
}
