/*
 * Draws one entry of the episode list and connects its tap to switching playback to that episode.
 * The class holds the player screen's shared state: Compose state holders, atomic generation
 * counters, a mutex, a coroutine scope, the repository and the error listener. It reads none of it
 * except the current request and hands the rest to PlayerVideoClickAction, built once per row and
 * kept with remember. Each call takes a list index, looks up the video, decides whether it is the
 * playing episode by comparing ids, and lays out a thumbnail, text column and optional play icon.
 */
package com.zenmelix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.FeedbackSupport
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Video
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PlayerScreenItemContent(
    private val items: List<Video>,
    private val disposed: AtomicBoolean,
    private val ioScope: CoroutineScope,
    private val repository: StreamRepository,
    private val liveFallbackGeneration: AtomicInteger,
    private val replaceGen: AtomicInteger,
    private val replaceMutex: Mutex,
    private val isTv: Boolean,
    private val settings: SettingsStore,
    private val context: Context,
    private val activePlayerListenerGeneration: AtomicInteger,
    private val initialRequest: PlaybackRequest,
    private val feedbackTracker: FeedbackSupport.Tracker,
    private val activity: Activity?,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val episodesOpen: MutableState<Boolean>,
    private val switchingMedia: MutableState<Boolean>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val availableStreams: MutableState<List<StreamItem>>,
    private val hiddenIncompatibleCount: MutableState<Int>,
    private val pendingLiveFallbackJob: MutableState<Job?>,
    private val player: MutableState<ExoPlayer>,
    private val playerError: MutableState<String?>,
    private val mimeHealAttempted: MutableState<Boolean>,
    private val streamsJob: MutableState<Job?>,
    private val attemptedLiveSourceIds: MutableState<Set<String>>,
    private val attemptedVodSourceUrls: MutableState<Set<String>>,
    private val resumeOfferMs: MutableState<Long?>,
    private val autoplayNext: MutableState<Video?>,
    private val nextEpisodeSuggestion: MutableState<Video?>,
    private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    private val showControls: MutableState<Boolean>,
    private val controlsTick: MutableIntState,
    private val errorListener: Player.Listener,
    private val speed: MutableFloatState,
    private val playerView: MutableState<PlayerView?>
) {
    // One row of the episode list: thumbnail, title/overview, and a play marker on the current episode.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // The index must lie in 0 until items.size, or the lookup throws
                        // IndexOutOfBoundsException.
                        val video = items[index]
                        // Reading currentRequest.value here makes the row recompose when the
                        // request changes, so the highlight moves to the new episode. Any entries
                        // that share the current videoId are all marked as current.
                        val isCurrent = video.id == currentRequest.value.videoId
                        // The keys are the plain constructor values plus the video, so a different
                        // video at this index builds a new action. The MutableState holders are
                        // not keys. A holder swapped for a new instance would not rebuild the
                        // action until one of the listed keys also changed.
                        val onPickEpisode = remember(
                                disposed, ioScope, repository, liveFallbackGeneration, replaceGen, replaceMutex, isTv, settings, context, activePlayerListenerGeneration, initialRequest, feedbackTracker, activity,
                                video,
                            ) {
                                // The arguments are positional, so this order must match
                                // PlayerVideoClickAction's parameter order exactly. Two holders of
                                // the same type in swapped places, such as autoplayNext and
                                // nextEpisodeSuggestion, would still compile but feed the wrong
                                // state.
                                PlayerVideoClickAction(
                                    video,
                                    disposed,
                                    ioScope,
                                    episodesOpen,
                                    switchingMedia,
                                    currentRequest,
                                    repository,
                                    indicator,
                                    indicatorTick,
                                    availableStreams,
                                    hiddenIncompatibleCount,
                                    replaceGen,
                                    liveFallbackGeneration,
                                    pendingLiveFallbackJob,
                                    player,
                                    replaceMutex,
                                    isTv,
                                    playerError,
                                    mimeHealAttempted,
                                    streamsJob,
                                    attemptedLiveSourceIds,
                                    attemptedVodSourceUrls,
                                    resumeOfferMs,
                                    autoplayNext,
                                    nextEpisodeSuggestion,
                                    resolvedSubs,
                                    settings,
                                    context,
                                    subsAttached,
                showControls,
                                    controlsTick,
                                    activePlayerListenerGeneration,
                                    errorListener,
                                    speed,
                                    playerView,
                                )
                            }
                        // Modifier order matters here. Clip comes before background so the tint
                        // follows the 14dp rounded corners. Clickable comes before padding so the
                        // tap area and ripple cover the 12dp padding as well as the content. The
                        // playing episode gets the palette accent at 14% alpha, and every other
                        // row gets white at 4%.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (isCurrent) LocalPalette.current.accent.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.04f))
                                .clickable(onClick = onPickEpisode)
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The thumbnail slot is a fixed 64 by 44 dp box, so rows line up
                            // whether or not an image exists. Its 6% white fill shows behind the
                            // poster, or behind the fallback label when there is no image.
                            Box(
                                modifier = Modifier
                                    .size(64.dp, 44.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.06f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Copying the property into a local val lets the null check
                                // smart-cast it for the url argument.
                                val thumb = video.thumbnail
                                if (thumb != null) {
                                    SafePosterImage(
                                        url = thumb,
                                        contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    )
                                } else {
                                    // With no thumbnail, the slot shows the episode number
                                    // instead. Episode 3, for example, reads "E3".
                                    Text(
                                        "E${video.episode}",
                                        color = textSecondary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Modifier.weight comes from the enclosing Row's scope. Weight 1f
                            // gives this column all width left after the thumbnail and spacer,
                            // which keeps the play icon pinned to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                // The title is prefixed with the episode number, so episode 3
                                // titled "Pilot" shows as "3. Pilot". It wraps to at most two
                                // lines and ends with an ellipsis after that.
                                Text(
                                    "${video.episode}. ${video.title}",
                                    color = textPrimary,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A local val again allows the smart cast. A null or blank
                                // overview emits no Text at all, so the title then sits alone,
                                // centred vertically in the row.
                                val overview = video.overview
                                if (!overview.isNullOrBlank()) {
                                    Text(
                                        overview,
                                        color = textSecondary,
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // The icon appears only on the current row. Its absence on other rows
                            // leaves the weighted column more width.
                            if (isCurrent) {
                                Icon(
                                    Icons.Filled.PlayArrow,
                                    contentDescription = null,
                                    tint = LocalPalette.current.accent,
                                )
                            }
                        }
                        // This spacer is emitted after the row rather than inside it, so it adds
                        // an 8dp gap below every entry, including the last one.
                        Spacer(Modifier.height(8.dp))
    }
}
