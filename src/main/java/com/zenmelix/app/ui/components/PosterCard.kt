package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * A 2:3 poster tile with its title underneath. Tapping arms the shared art transition to Detail
 * before calling [onClick]; a long press calls [onLongClick] (add to list, options sheet). The
 * rating chip shows only for an IMDb rating above zero. The default width suits horizontal rows;
 * grids pass their own modifier (e.g. fillMaxWidth).
 */
@Composable
fun PosterCard(
    item: MetaPreview,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    showTitle: Boolean = true,
    showRating: Boolean = true,
    modifier: Modifier = Modifier.width(120.dp),
) {
    val shape = RoundedCornerShape(14.dp)
    val artKey = artTransitionKey(item.type, item.id)
    // The composite key hash tells this card apart from other cards showing the same title.
    val instanceId = currentCompositeKeyHash.toString(36)
    Column(modifier) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .tvFocusRing(shape)
                .clip(shape)
                .combinedClickable(
                    onClick = { armArtTransition(artKey, instanceId); onClick() },
                    onLongClick = onLongClick,
                )
        ) {
            SafePosterImage(
                url = item.poster,
                contentDescription = item.name,
                modifier = Modifier.matchParentSize().artSharedElement(artKey, instanceId),
            )
            val rating = item.imdbRating
            if (showRating && rating != null &&
                (rating.substringBefore('/').trim().toDoubleOrNull() ?: 0.0) > 0.0
            ) {
                PosterRatingChip(rating, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
            }
        }
        if (showTitle) {
            Spacer(Modifier.height(6.dp))
            Text(
                item.name,
                color = textPrimary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Small dark chip with a gold star and the rating, e.g. "7.8" (a "/10" suffix is dropped). */
@Composable
fun PosterRatingChip(rating: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Star, contentDescription = null, tint = Color(0xFFFFC400), modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(2.dp))
        Text(
            rating.substringBefore('/').trim(),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
