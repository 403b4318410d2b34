package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CwPosterResolver
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.decodeEpisodeIds
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Addon id a Continue Watching title opens Detail with when no catalog addon is known for it,
 * as the actor route does.
 */
private const val CW_DETAIL_ADDON_ID = "community.plaviometa"

/** Continue Watching section of Home. */
@Composable
internal fun ContinueWatchingContent(
    watching: State<List<PlaybackState>>,
    repository: StreamRepository,
    scope: CoroutineScope,
    onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    onResumePlayback: () -> Unit,
    cwRemoveTarget: MutableState<PlaybackState?>,
) {
    ContinueWatchingRow(watching, repository, scope, onOpenDetail, onResumePlayback, cwRemoveTarget).Content()
}

/** Rows with a season or episode are series; the rest are movies. */
internal fun continueWatchingType(item: PlaybackState): String =
    if (item.season > 0 || item.episode > 0) "series" else "movie"

/** The title's meta id: the saved one, else the IMDb id, else the video id before its first ":". */
internal fun continueWatchingMetaId(item: PlaybackState): String =
    item.metaId?.takeIf { it.isNotBlank() }
        ?: item.imdbId?.takeIf { it.isNotBlank() }
        ?: item.videoId.substringBefore(":")

/**
 * How far the item was watched, 0..1: the saved position over the duration, else the percentage
 * a linked service reported, else null (nothing to show).
 */
internal fun continueWatchingProgress(item: PlaybackState): Float? = when {
    item.durationMs > 0 -> (item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f)
    item.remoteProgressPct != null -> (item.remoteProgressPct / 100f).coerceIn(0f, 1f)
    else -> null
}

/**
 * The playback request that resumes [item]: the same stream, source and episode list it was
 * saved with. A row imported from a linked service has no stream URL and carries its progress as
 * a percentage; the player then picks a stream and starts at that point.
 */
internal fun continueWatchingRequest(item: PlaybackState): PlaybackRequest {
    val type = continueWatchingType(item)
    return PlaybackRequest(
        streamUrl = item.streamUrl,
        title = item.title,
        poster = item.poster,
        videoId = item.videoId,
        imdbId = item.imdbId,
        season = item.season,
        episode = item.episode,
        isMovie = type == "movie",
        type = type,
        streamLabel = item.streamQuality,
        sourceName = item.streamName,
        sourceId = item.streamAddonId,
        streamTitle = item.streamTitle,
        logo = item.logo,
        episodes = decodeEpisodeIds(item.episodeIdsJson),
        metaId = continueWatchingMetaId(item),
        seriesName = item.seriesName,
        episodeTitle = item.episodeTitle,
        startAtProgressPct = if (item.durationMs > 0) null else item.remoteProgressPct?.let { it / 100f },
    )
}

/**
 * Resumes a Continue Watching card. The newest saved row for the same episode is read first (the
 * player may have saved a later position or another stream since the list was drawn); the request
 * is staged as the pending playback and [onResumePlayback] starts it. A row without a video id
 * cannot be played and opens the title instead.
 */
internal fun resumeContinueWatching(
    scope: CoroutineScope,
    repository: StreamRepository,
    onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    onResumePlayback: () -> Unit,
    item: PlaybackState,
) {
    if (item.videoId.isBlank()) {
        val metaId = continueWatchingMetaId(item)
        if (metaId.isNotBlank()) onOpenDetail(CW_DETAIL_ADDON_ID, continueWatchingType(item), metaId)
        return
    }
    scope.launch {
        val latest = runCatching {
            repository.playbackRowFor(item.imdbId, item.season, item.episode, item.videoId)
        }.getOrNull()
        // Only a row of the same item with a newer save replaces the one on the card.
        val row = latest?.takeIf { it.videoId == item.videoId && it.updatedAt >= item.updatedAt } ?: item
        repository.pendingPlayback = continueWatchingRequest(row)
        onResumePlayback()
    }
}

/**
 * One Continue Watching card. [posterCard] draws a 2:3 poster (the title's poster, looked up
 * through [CwPosterResolver] when the saved art is an episode still); otherwise a 16:9 card with
 * the saved artwork. Both show the watched part as a bar and a small button that asks to remove
 * the item; a long press asks the same.
 */
@Composable
internal fun ContinueWatchingCard(
    item: PlaybackState,
    posterCard: Boolean,
    onRemove: () -> Unit,
    onClick: () -> Unit,
) {
    val type = continueWatchingType(item)
    val metaId = continueWatchingMetaId(item)
    val art = if (posterCard) {
        val posterKey = "$type|$metaId"
        val resolved by remember(posterKey) {
            CwPosterResolver.posters.map { it[posterKey] }
        }.collectAsState(initial = CwPosterResolver.cached(type, metaId))
        // Episode rows keep an episode still as their poster, so series ask for the show poster.
        LaunchedEffect(posterKey) {
            if (type == "series" || item.poster.isNullOrBlank()) {
                CwPosterResolver.request(CW_DETAIL_ADDON_ID, type, metaId)
            }
        }
        if (type == "series") resolved ?: item.poster else item.poster ?: resolved
    } else {
        item.poster
    }
    val shape = RoundedCornerShape(14.dp)
    val width = if (posterCard) 120.dp else 240.dp
    val ratio = if (posterCard) 2f / 3f else 16f / 9f
    val heading = item.seriesName?.takeIf { it.isNotBlank() } ?: item.title
    val episodeLine = if (type == "series" && (item.season > 0 || item.episode > 0)) {
        "S${item.season} E${item.episode}" + (item.episodeTitle?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
    } else null
    Column(Modifier.width(width)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(ratio)
                .tvFocusRing(shape)
                .clip(shape)
                .combinedClickable(onClick = onClick, onLongClick = onRemove),
        ) {
            SafePosterImage(url = art, contentDescription = heading, modifier = Modifier.fillMaxSize())
            // Darkens the bottom so the bar stays visible on bright art.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))),
            )
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Remove", tint = Color.White, modifier = Modifier.size(16.dp))
            }
            continueWatchingProgress(item)?.takeIf { it > 0f }?.let { fraction ->
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.White.copy(alpha = 0.25f)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(fraction)
                            .height(3.dp)
                            .background(LocalPalette.current.accent),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            heading,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (episodeLine != null) {
            Text(
                episodeLine,
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
