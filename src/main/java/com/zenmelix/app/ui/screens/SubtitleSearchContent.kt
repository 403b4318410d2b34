/*
 * Draws the subtitle search panel as a lazy list: a first item that is always present, then either
 * a loading item, an error item or one clickable row per result. Every piece of state is a Compose
 * state holder passed in from outside, so reading its value during composition makes the list
 * recompose when the holder changes. A row click hands the chosen subtitle and the shared holders
 * to selectSubtitle. The first result row carries firstResultFocus so that other code can move
 * focus to it.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.displayLanguage
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Holds references to state holders created elsewhere, and each call to Content reads and writes
 * those same holders.
 */
class SubtitleSearchContent(
    private val settings: SettingsStore,
    private val subSearchLoading: MutableState<Boolean>,
    private val subSearchError: MutableState<String?>,
    private val subSearchResults: MutableState<List<Subtitle>>,
    private val firstResultFocus: FocusRequester,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val addedSubs: MutableState<List<Subtitle>>,
    private val subSearchOpen: MutableState<Boolean>,
    private val pendingDefaultSubUrl: MutableState<String?>,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 32.dp),
        ) {
            // Added before the branch, so it stays at the top in the loading, error and results
            // states alike.
            item { subSearchIdleItem() }
            // Loading is checked before error, so a stale error message stays hidden while a new
            // search is loading.
            if (subSearchLoading.value) {
                item { subSearchLoadingItem() }
            } else if (subSearchError.value != null) {
                item { subSearchErrorItem(subSearchError) }
            } else {
                // Read once, so itemsIndexed walks a single list even if the holder changes
                // mid-build.
                val results = subSearchResults.value
                // Only index 0 attaches firstResultFocus, so no more than one node holds that
                // requester. With an empty list, no row holds it.
                itemsIndexed(results) { i, sub ->
                    val focusMod = Modifier
                        .fillMaxWidth()
                        .tvFocusRing(RoundedCornerShape(10.dp))
                        .then(if (i == 0) Modifier.focusRequester(firstResultFocus) else Modifier)
                    // Keyed on settings and sub, so the click lambda is rebuilt only when one of
                    // them changes. The other captured holders are fields of this instance.
                    val apply = remember(settings, sub) {
                        {
                            selectSubtitle(
                                sub,
                                currentRequest,
                                settings,
                                addedSubs,
                                subSearchOpen,
                                pendingDefaultSubUrl,
                                indicator,
                                indicatorTick,
                            )
                        }
                    }
                    // Padding comes after clickable, so the 10dp vertical padding counts as part
                    // of the click area.
                    Row(
                        modifier = focusMod
                            .clickable(onClick = apply)
                            .padding(horizontal = 0.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Taking weight 1f lets the text column fill the row. For the source line
                        // below, a url without "://" is shown whole, because substringAfter
                        // returns the full string when the delimiter is missing.
                        Column(Modifier.weight(1f)) {
                            // Falls back to the raw code upper-cased when displayLanguage returns
                            // null; for example, "pt-br" becomes "PT-BR".
                            val title = displayLanguage(sub.lang) ?: sub.lang.uppercase()
                            Text(
                                text = title,
                                color = textPrimary,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            )
                            // Host and path of the subtitle source, without the scheme
                            Text(
                                text = sub.url.substringAfter("://").take(52),
                                color = textSecondary,
                                style = MaterialTheme.typography.labelSmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
