/*
 * Renders one detail-screen header inside a lazy list: a collapsible summary, then an action row
 * with add-to-list, a new-episode bell for series and the play button. Playback progress comes
 * from the repository's continue-watching flow, the bell's default from library membership, and
 * any explicit bell choice from EpisodeNotifyStore. The caller shares showAddToList and
 * fullPageSourceOpen with this class, which only ever sets them to true and leaves the caller to
 * react and reset them.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.notifications.EpisodeNotifyStore
import com.zenmelix.app.ui.components.PlayButton
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary

/**
 * Header item of the detail screen: an expandable summary followed by the action row
 * (add to list, new-episode notifications for series, and the play button).
 */
internal class DetailItemContent(
    private val meta: MetaDetail,
    private val repository: StreamRepository,
    private val context: Context,
    private val playButtonFocus: FocusRequester,
    private val vm: DetailViewModel,
    private val showAddToList: MutableState<Boolean>,
    private val fullPageSourceOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The whole summary block, heading included, is skipped when the description is null,
            // empty or only whitespace.
            meta.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    "Summary",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(top = 14.dp, bottom = 4.dp),
                )
                // Reset expansion and overflow state when a different title is shown.
                val expanded = remember(meta.id) { mutableStateOf(false) }
                val isOverflowing = remember(meta.id) { mutableStateOf(false) }
                val trimmedDesc = desc.trim()
                val accent = LocalPalette.current.accent
                val exp = readFlag(expanded)
                val over = readFlag(isOverflowing)
                // Rebuilt only when the text, expansion, overflow or accent changes; the trailing
                // link is added only once layout has reported overflow, so a summary that fits in
                // two lines gets no "more".
                val text = remember(trimmedDesc, exp, over, accent) {
                    buildAnnotatedString {
                        append(trimmedDesc)
                        if (over) {
                            append("  ")
                            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) {
                                append(if (exp) "less" else "more")
                            }
                        }
                    }
                }
                // Collapsed text is capped at two lines and Int.MAX_VALUE lifts the cap when
                // expanded; the click modifier is attached only while overflowing, so short
                // summaries are not clickable.
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textPrimary,
                    maxLines = if (exp) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 4.dp)
                        .then(if (over) Modifier.clickable { expanded.value = !readFlag(expanded) } else Modifier),
                    // Overflow is only measured while collapsed, so the toggle stays after expanding.
                    onTextLayout = { tlr -> if (!readFlag(expanded)) writeFlag(isOverflowing, tlr.hasVisualOverflow) },
                )
            }
            // Starts as an empty list until the flow emits, so the button first reads "Watch Now"
            // and switches once saved progress arrives.
            val continueWatching = repository.continueWatching.collectAsState(initial = emptyList())
            // Takes the first entry whose videoId equals meta.id or whose key contains meta.id as
            // a substring, so list order decides which entry wins when several match.
            val progress = readPlaybacks(continueWatching).firstOrNull {
                it.videoId == meta.id || it.key.contains(meta.id)
            }
            // Both position and duration must be positive, which also keeps the division below
            // away from a zero duration; for example positionMs 30000 and durationMs 120000 give
            // 0.25 and "Continue Watching", while positionMs 0 gives null and "Watch Now".
            val hasProgress = progress != null && progress.positionMs > 0L && progress.durationMs > 0L
            // The non-null assertion relies on hasProgress being true only when progress is
            // non-null.
            val progressFraction = if (hasProgress) progress!!.positionMs.toFloat() / progress.durationMs else null
            val playLabel = if (hasProgress) "Continue Watching" else "Watch Now"
            // Remembered without a key, so one store instance serves every title shown by this
            // item.
            val notifyStore = remember { EpisodeNotifyStore(context) }
            // A null choice means no explicit choice is stored for this title, so notifyOn falls
            // back to inferredOn.
            val explicitChoice = remember(meta.id) { mutableStateOf(notifyStore.explicitChoice(meta.id)) }
            val inferredOn = remember(meta.id) { mutableStateOf(false) }
            // inferredOn stays false until isInLibrary returns, and the lookup reruns whenever
            // meta.id changes.
            LaunchedEffect(meta.id) {
                inferredOn.value = repository.isInLibrary(meta.id)
            }
            // An explicit choice always overrides the library-based default.
            val notifyOn = explicitChoice.value ?: inferredOn.value
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { showAddToList.value = true },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50)),
                ) { Icon(Icons.Default.Add, contentDescription = "Add to list", tint = Color.White) }
                // Only a type of exactly "series" shows the bell.
                if (meta.type == "series") {
                    Spacer(Modifier.width(10.dp))
                    // Persists the flipped value first, then updates local state so the icon
                    // redraws at once without reading the store again.
                    IconButton(
                        onClick = {
                            val newVal = !notifyOn
                            notifyStore.setChoice(meta.id, newVal, meta.name)
                            writeFlag(explicitChoice, newVal)
                            Toast.makeText(
                                context,
                                if (newVal) "New episode notifications on" else "New episode notifications off",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        modifier = Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50)),
                    ) {
                        Icon(
                            if (notifyOn) Icons.Default.Notifications else Icons.Default.NotificationsNone,
                            contentDescription = if (notifyOn) "Notifications on" else "Notify me of new episodes",
                            tint = if (notifyOn) LocalPalette.current.accent else Color.White,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // weight is available because this runs inside the Row; the play button takes all
                // width left after the icon buttons, and playButtonFocus lets the caller move
                // focus onto it.
                Modifier.weight(1f).focusRequester(playButtonFocus).let { mod ->
                    PlayButton(
                        onClick = { vm.onPlayPressed() },
                        modifier = mod, label = playLabel, progress = progressFraction,
                        onMicClick = { fullPageSourceOpen.value = true },
                    )
                }
            }
        }
    }

    /**
     * Reading .value during composition subscribes the caller to the state, so each write through
     * writeFlag triggers recomposition.
     */
    private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
    private fun <T> writeFlag(s: MutableState<T>, v: T) { s.value = v }
    private fun readPlaybacks(s: State<List<PlaybackState>>) = s.value
}
