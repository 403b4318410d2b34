package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.ui.components.PosterRatingChip
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.artSharedElement
import com.zenmelix.app.ui.components.artTransitionKey
import com.zenmelix.app.ui.theme.glassBorder

/**
 * 2:3 poster of a search result, with the IMDb rating chip when the rating is above zero. [type]
 * names the title's kind for the shared art key, so the tile can hand its art to Detail.
 */
@Composable
internal fun MetaPoster(meta: MetaPreview, type: String) {
    // The composite key hash tells this tile apart from other tiles of the same title.
    val instanceId = currentCompositeKeyHash.toString(36)
    Box(
        modifier = Modifier
            .artSharedElement(artTransitionKey(type, meta.id), instanceId)
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, glassBorder, RoundedCornerShape(12.dp)),
    ) {
        SafePosterImage(
            url = meta.poster ?: meta.background,
            contentDescription = meta.name,
            modifier = Modifier.fillMaxSize(),
        )
        // "7.8/10" shows the chip; "0/10" and "N/A" do not.
        meta.imdbRating?.takeIf { (it.substringBefore('/').trim().toDoubleOrNull() ?: 0.0) > 0.0 }?.let { rating ->
            PosterRatingChip(rating, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
        }
    }
}

/** Grey stand-in for a result tile while a search is running: a poster block and a title bar. */
@Composable
internal fun SearchPlaceholderCard() {
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.06f)),
        )
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth(0.8f)
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White.copy(alpha = 0.06f)),
        )
    }
}
