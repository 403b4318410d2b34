/*
 * Turns one trailer of a title into a playback request and draws the card a user taps to start it.
 * resolveTrailer asks TrailerResolver for the trailer's streams and builds the PlaybackRequest the
 * player screens take. TrailerCard holds no state of its own: whether it shows the play badge, the
 * spinner or the warning rests wholly on the isResolving and hasFailed flags its caller passes in.
 * Both use the title's backdrop, falling back to its poster, so the card image and the player
 * poster match.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.TrailerResolver
import com.zenmelix.app.data.TrailerStream
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The playback request for one trailer of [meta], or null when its YouTube streams can't be
 * resolved within 30 s. A separate audio stream (video-only selections) rides along as the merge
 * audio.
 */
internal suspend fun resolveTrailer(trailer: TrailerStream, meta: MetaDetail): PlaybackRequest? {
    // The 30_000 is milliseconds. On timeout withTimeoutOrNull yields null, and the elvis turns
    // that into a null request. Exceptions thrown by resolvePlayback itself are not caught here
    // and reach the caller.
    val selection = withTimeoutOrNull(30_000) { TrailerResolver.resolvePlayback(trailer.ytId) } ?: return null
    // A trailer "abc" of a title named "Dune" gets videoId "trailer_abc" and title "Dune —
    // Trailer". isMovie is true only when the type is exactly "movie". The audio URL is passed as
    // given, null when the selection has none.
    return PlaybackRequest(
        streamUrl = selection.videoUrl,
        title = "${meta.name} — Trailer",
        poster = meta.background ?: meta.poster,
        videoId = "trailer_${trailer.ytId}",
        isMovie = meta.type == "movie",
        type = meta.type,
        streamLabel = "TRAILER",
        metaId = meta.id,
        isTrailer = true,
        mergeAudioUrl = selection.audioUrl,
    )
}

/**
 * One 16:9 trailer card over the title's backdrop: a play badge, a spinner while it resolves, a
 * warning badge once resolving failed, and the trailer's title below.
 */
@Composable
internal fun TrailerCard(
    trailer: TrailerStream,
    meta: MetaDetail,
    isResolving: Boolean,
    hasFailed: Boolean,
    onClick: () -> Unit,
) {
    // One shape serves both the focus ring and the clip, so the ring's outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // The width is fixed, so with the 16:9 ratio below the image is about 123.75 dp tall.
    Column(Modifier.width(220.dp)) {
        // tvFocusRing comes before clip, so the clip does not cut what it draws. clickable comes
        // after clip, so the press feedback stays inside the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .tvFocusRing(shape)
                .clip(shape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The URL uses the same fallback as resolveTrailer's poster.
            SafePosterImage(
                url = meta.background ?: meta.poster,
                contentDescription = trailer.title,
                modifier = Modifier.fillMaxSize(),
            )
            // The translucent black disc keeps the white icon readable over light or dark
            // backdrops.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                // isResolving is checked first, so the spinner wins when both flags are set. The
                // warning icon shows only once resolving has stopped.
                when {
                    isResolving -> CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    hasFailed -> Icon(Icons.Filled.ErrorOutline, contentDescription = "Trailer unavailable", tint = Color.White)
                    else -> Icon(Icons.Filled.PlayArrow, contentDescription = "Play trailer", tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // A title that is empty or only whitespace shows as "Trailer". A long one is cut to a
        // single line with an ellipsis.
        Text(
            trailer.title.ifBlank { "Trailer" },
            color = textPrimary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Failure shows twice, as the badge icon and as this text line, so it reads without the
        // icon.
        if (hasFailed) {
            Text("Unavailable", color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
