/*
 * Draws the subtitle picker overlay for the player: a dimmed backdrop that closes the overlay when
 * clicked, and above it a bottom-anchored, horizontally scrollable row holding a language column,
 * a file column and an optional style panel. The caller computes the lists and selection values
 * (sortedLangs, activeLang, langSubs, langEmbedded, selectedSubUrl) and passes them in with many
 * shared mutable state holders. Clicks read nothing back. Each click hands those holders to
 * top-level helpers such as turnSubtitlesOff, pickSubtitleUrl, applySubtitleTrack and
 * searchSubtitles. Picking a language only writes panelLang, so the file column keeps showing the
 * lists this instance was built with until the caller builds a new one.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.SelectableSurfaceDefaults
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.theme.OrangePrimary
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Owns no state of its own: every MutableState, MutableIntState or MutableLongState field belongs
 * to the caller and is only read or forwarded. Plain constructor values such as styleVisible,
 * subtitlesOff, activeLang and selectedSubUrl are fixed for the life of an instance. Highlights
 * and visibility that depend on them change only when the caller builds a new instance. The .value
 * reads of subSearchLoading, subLoadError and subSearchError happen during composition, so Compose
 * tracks them and changes to them redraw this content directly.
 */
internal class PlayerSubtitlesContent(
  private val tracksOpen: MutableState<Boolean>,
  private val styleVisible: Boolean,
  private val subtitlesOff: Boolean,
  private val settings: SettingsStore,
  private val sortedLangs: List<Pair<String, Int>>,
  private val activeLang: String?,
  private val firstRowFocus: FocusRequester,
  private val panelPickedUrl: MutableState<String?>,
  private val currentRequest: MutableState<PlaybackRequest>,
  private val player: MutableState<ExoPlayer>,
  private val trackTick: MutableIntState,
  private val indicator: MutableState<PlayerIndicator?>,
  private val indicatorTick: MutableIntState,
  private val panelLang: MutableState<String?>,
  private val langSubs: List<com.zenmelix.app.data.Subtitle>,
  private val selectedSubUrl: String?,
  private val textOpts: List<com.zenmelix.app.ui.screens.player.TrackOption>,
  private val langEmbedded: List<com.zenmelix.app.ui.screens.player.TrackOption>,
  private val ioScope: CoroutineScope,
  private val repository: StreamRepository,
  private val plavioSubs: MutableState<List<com.zenmelix.app.data.Subtitle>>,
  private val subSearchLoading: MutableState<Boolean>,
  private val rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
  private val addedSubs: MutableState<List<com.zenmelix.app.data.Subtitle>>,
  private val pendingDefaultSubUrl: MutableState<String?>,
  private val subSearchOpen: MutableState<Boolean>,
  private val subSearchError: MutableState<String?>,
  private val subSearchResults: MutableState<List<com.zenmelix.app.data.Subtitle>>,
  private val subLoadError: MutableState<Boolean>,
  private val subtitleShiftGeneration: java.util.concurrent.atomic.AtomicInteger,
  private val context: android.content.Context,
  private val disposed: java.util.concurrent.atomic.AtomicBoolean,
  private val inPip: State<Boolean>,
  private val selectedIsAddon: Boolean,
  private val subOffsetOverrideMs: MutableLongState,
  private val captureCues: MutableState<List<Pair<Long, String>>?>,
  private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
  private val subFontSpUi: MutableIntState,
  private val playerView: MutableState<PlayerView?>,
  private val subBoldUi: MutableState<Boolean>,
  private val subColorUi: MutableIntState,
  private val subEdgeUi: MutableIntState,
  private val subEdgeColorUi: MutableIntState,
  private val subBottomUi: MutableIntState,
  private val subReloadTick: MutableIntState,
  private val capturePositionMs: MutableLongState,
  private val captureLoading: MutableState<Boolean>,
) {
    /**
     * Subtitle track picker panel: a language column, a file column and the
     * optional style panel side by side.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
      // One height is shared by all three panels so they line up, for example a 360dp-tall box
      // gives 236dp panels and a 720dp-tall box gives 300dp.
      val panelHeight = if (scope.maxHeight < 400.dp) 236.dp else 300.dp
      // The backdrop is composed before the Column, so the Column is drawn on top and gets clicks
      // inside its area. Clicks anywhere else land here and close the overlay by clearing
      // tracksOpen. A null indication keeps the backdrop from showing a ripple.
      Box(
        Modifier
          .fillMaxSize()
          .background(Color.Black.copy(alpha = 0.45f))
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { tracksOpen.value = false },
          ),
      )
      // Modifier.align is an extension available only inside BoxScope, so the received
      // BoxWithConstraintsScope is used as the receiver to pin the panel to the bottom-left
      // corner.
      Column(
        modifier = with(scope) { Modifier.align(Alignment.BottomStart) }
          .fillMaxWidth()
          .padding(start = 24.dp, end = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // A plain heading that cannot take focus, so focus starts and moves among the Surface rows
        // below it.
        Text(
          "Subtitles",
          color = TextPrimary,
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(bottom = 10.dp),
        )
        // The panels are 200dp and 300dp wide plus a 12dp gap, and the style panel sits beside
        // them when shown. This total can pass the screen width, so the row scrolls horizontally
        // instead of clipping.
        Row(
          modifier = Modifier
            .horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Language column
          Column(
            modifier = Modifier
              .width(200.dp)
              .height(panelHeight)
              .clip(RoundedCornerShape(14.dp))
              .background(Color(0xFF14141F).copy(alpha = 0.94f))
              .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
              .padding(10.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // The "Off" entry is a fixed first item, followed by one row per language.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
              // Off
              item {
                // The selected state comes from the constructor flag, not from a state read, so it
                // shows whatever the caller computed when building this instance.
                val first = subtitlesOff
                // The focusRequester on this row lets the caller put focus on "Off", the first
                // row, when the overlay opens. Scale values of 1 keep rows the same size when
                // focused or pressed, so the fixed-width column does not shift. Clicking forwards
                // settings, panelPickedUrl, currentRequest, player and the tick and indicator
                // holders to turnSubtitlesOff.
                androidx.tv.material3.Surface(
                  onClick = {
                    turnSubtitlesOff(
                      settings, panelPickedUrl, currentRequest, player,
                      trackTick, indicator, indicatorTick,
                    )
                  },
                  selected = first,
                  colors = SelectableSurfaceDefaults.colors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    contentColor = TextPrimary,
                    focusedContainerColor = OrangePrimary.copy(alpha = 0.22f),
                    focusedContentColor = TextPrimary,
                    pressedContainerColor = OrangePrimary.copy(alpha = 0.30f),
                    pressedContentColor = TextPrimary,
                    disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    disabledContentColor = TextSecondary,
                  ),
                  scale = SelectableSurfaceDefaults.scale(
                    focusedScale = 1f, pressedScale = 1f, disabledScale = 1f,
                  ),
                  shape = SelectableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                  modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(firstRowFocus),
                ) {
                  // Same row padding as every other row, so all rows share a height.
                  Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // The orange label marks the current choice, alongside the Surface's own
                    // selected state.
                    Text(
                      "Off",
                      color = if (first) {
                        OrangePrimary
                      } else {
                        TextPrimary
                      },
                      fontWeight = FontWeight.SemiBold,
                    )
                  }
                }
              }
              // Each entry pairs a language key with a number that is shown as-is on the right. A
              // click only writes panelLang. The highlight follows activeLang, a separate
              // constructor value, so it moves only after the caller rebuilds this content.
              items(sortedLangs) { (lang, count) ->
                val selected = activeLang == lang
                // Unlike the "Off" row, this row has no focusRequester, so only "Off" can be
                // targeted for initial focus.
                androidx.tv.material3.Surface(
                  onClick = { panelLang.value = lang },
                  selected = selected,
                  colors = SelectableSurfaceDefaults.colors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    contentColor = TextPrimary,
                    focusedContainerColor = OrangePrimary.copy(alpha = 0.22f),
                    focusedContentColor = TextPrimary,
                    pressedContainerColor = OrangePrimary.copy(alpha = 0.30f),
                    pressedContentColor = TextPrimary,
                    disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    disabledContentColor = TextSecondary,
                  ),
                  scale = SelectableSurfaceDefaults.scale(
                    focusedScale = 1f, pressedScale = 1f, disabledScale = 1f,
                  ),
                  shape = SelectableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                  modifier = Modifier.fillMaxWidth(),
                ) {
                  Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // weight(1f) gives the name all leftover width, and maxLines = 1 stops long
                    // names from wrapping. Together they keep the count pinned to the right edge.
                    Text(
                      com.zenmelix.app.data.languageDisplayName(lang),
                      color = if (selected) {
                        OrangePrimary
                      } else {
                        TextPrimary
                      },
                      fontWeight = FontWeight.SemiBold,
                      modifier = Modifier.weight(1f),
                      maxLines = 1,
                    )
                    // The count is printed straight from the pair, with no formatting.
                    Text(
                      count.toString(),
                      color = TextSecondary,
                      style = MaterialTheme.typography.bodySmall,
                    )
                  }
                }
              }
            }
          }
          // File column
          Column(
            modifier = Modifier
              .width(300.dp)
              .height(panelHeight)
              .clip(RoundedCornerShape(14.dp))
              .background(Color(0xFF14141F).copy(alpha = 0.94f))
              .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
              .padding(10.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // Items are added in a fixed order: the hint, addon files, embedded tracks, the
            // searching note, search buttons, and then error lines.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
              // The hint shows only when no language is active and no search is running. During a
              // search it gives way to the "Searching…" line.
              if (activeLang == null && !subSearchLoading.value) {
                item {
                  Text(
                    "Choose a language",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
              // A row counts as selected when its url equals selectedSubUrl. Two entries with the
              // same url would both show the check mark. A click sends the url, together with the
              // option list and the shared holders, to pickSubtitleUrl.
              items(langSubs) { s ->
                val selected = selectedSubUrl == s.url
                // Row colors and scale repeat the language rows, so focus looks the same across
                // both columns.
                androidx.tv.material3.Surface(
                  onClick = {
                    pickSubtitleUrl(
                      s.url, settings, textOpts, rawResolvedSubs, panelPickedUrl,
                      currentRequest, player, trackTick, indicator, indicatorTick,
                      addedSubs, pendingDefaultSubUrl, subSearchOpen,
                    )
                  },
                  selected = selected,
                  colors = SelectableSurfaceDefaults.colors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    contentColor = TextPrimary,
                    focusedContainerColor = OrangePrimary.copy(alpha = 0.22f),
                    focusedContentColor = TextPrimary,
                    pressedContainerColor = OrangePrimary.copy(alpha = 0.30f),
                    pressedContentColor = TextPrimary,
                    disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    disabledContentColor = TextSecondary,
                  ),
                  shape = SelectableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                  scale = SelectableSurfaceDefaults.scale(
                    focusedScale = 1f, pressedScale = 1f, disabledScale = 1f,
                  ),
                  modifier = Modifier.fillMaxWidth(),
                ) {
                  // The check mark or bullet comes first, then the tag row takes the remaining
                  // width.
                  Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // Leading mark for the selected row.
                    Text(
                      text = if (selected) "✓" else "•",
                      color = if (selected) {
                        OrangePrimary
                      } else {
                        TextSecondary
                      },
                      style = MaterialTheme.typography.labelLarge,
                      fontWeight = FontWeight.Bold,
                      modifier = Modifier.padding(end = 8.dp),
                    )
                    // SubtitleTags gets the file url and language, plus the entry's label to fall
                    // back on.
                    com.zenmelix.app.data.SubtitleTags(
                      url = s.url,
                      lang = s.lang,
                      fallbackLabel = s.label,
                      selected = selected,
                      modifier = Modifier.weight(1f),
                    )
                  }
                }
              }
              // Embedded options take their selected flag from the option itself, not from
              // selectedSubUrl. Clicking goes straight to applySubtitleTrack with the current
              // player. It does not pass settings or panelPickedUrl the way the addon rows do.
              items(langEmbedded) { opt ->
                val selected = opt.selected
                // Same row anatomy as the addon rows (Surface + padding + label).
                androidx.tv.material3.Surface(
                  onClick = {
                    player.value?.let { p ->
                      applySubtitleTrack(p, opt)
                    }
                  },
                  selected = selected,
                  colors = SelectableSurfaceDefaults.colors(
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    contentColor = TextPrimary,
                    focusedContainerColor = OrangePrimary.copy(alpha = 0.22f),
                    focusedContentColor = TextPrimary,
                    pressedContainerColor = OrangePrimary.copy(alpha = 0.30f),
                    pressedContentColor = TextPrimary,
                    disabledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                    disabledContentColor = TextSecondary,
                  ),
                  scale = SelectableSurfaceDefaults.scale(
                    focusedScale = 1f, pressedScale = 1f, disabledScale = 1f,
                  ),
                  shape = SelectableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                  modifier = Modifier.fillMaxWidth(),
                ) {
                  // The row layout matches the addon rows so the two kinds of entry line up in one
                  // list.
                  Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // Same leading mark as the addon rows, driven by the option's own flag.
                    Text(
                      text = if (selected) "✓" else "•",
                      color = if (selected) {
                        OrangePrimary
                      } else {
                        TextSecondary
                      },
                      style = MaterialTheme.typography.labelLarge,
                      fontWeight = FontWeight.Bold,
                      modifier = Modifier.padding(end = 8.dp),
                    )
                    // The option's label is shown as-is on a single line.
                    Text(
                      opt.label,
                      color = if (selected) {
                        OrangePrimary
                      } else {
                        TextPrimary
                      },
                      fontWeight = FontWeight.SemiBold,
                      maxLines = 1,
                      modifier = Modifier.weight(1f),
                    )
                  }
                }
              }
              // Reading subSearchLoading here is tracked, so this line appears and disappears as a
              // search starts and ends, without a rebuild of the instance.
              if (subSearchLoading.value) {
                item {
                  Text(
                    "Searching…",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
              // Nothing for this language yet: offer a subtitle search.
              if (langSubs.isEmpty() && langEmbedded.isEmpty() && !subSearchLoading.value) {
                // This button and the "Search more subtitles" button never both appear. This one
                // needs both lists empty and no search running, the other needs at least one list
                // non-empty. For example, with both lists empty while a search runs, neither
                // button appears and only "Searching…" is shown.
                item {
                  // Starts a search through searchSubtitles with the io scope, the repository and
                  // the holders for loading, error, results, request and added entries.
                  TextButton(
                    onClick = {
                      searchSubtitles(
                        ioScope, repository, subSearchLoading, subSearchError,
                        subSearchResults, currentRequest, addedSubs,
                      )
                    },
                  ) {
                    Text("Search subtitles", color = OrangePrimary)
                  }
                }
              }
              // The load-failure text needs the flag to be set and also the list built by
              // panelSubs from the request, plavio, added and search-result lists to be empty. If
              // any entries are available, the failure stays silent.
              if (subLoadError.value &&
                panelSubs(currentRequest, plavioSubs, addedSubs, subSearchResults).isEmpty()
              ) {
                item {
                  Text(
                    "Subtitles could not be loaded",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
              // The value is copied to a local first because a State getter cannot be smart-cast.
              // The local lets the null check give Text a non-null String.
              val searchError = subSearchError.value
              if (searchError != null) {
                item {
                  // The search error is drawn in the theme's error color, unlike the grey status
                  // lines above.
                  Text(
                    searchError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
              // The second entry point to the same search, shown once at least one addon file or
              // embedded track is listed for the language.
              if (langSubs.isNotEmpty() || langEmbedded.isNotEmpty()) {
                item {
                  // It calls searchSubtitles with exactly the same arguments as the button shown
                  // when nothing is listed.
                  TextButton(
                    onClick = {
                      searchSubtitles(
                        ioScope, repository, subSearchLoading, subSearchError,
                        subSearchResults, currentRequest, addedSubs,
                      )
                    },
                  ) {
                    Text("Search more subtitles", color = OrangePrimary)
                  }
                }
              }
            }
          }
          // Right-side sub style panel.
          AnimatedVisibility(
            visible = styleVisible,
            enter = fadeIn(),
            exit = fadeOut(),
          ) {
            // The style panel gets the shared panelHeight so it lines up with the two columns. It
            // also receives the settings, the style and offset holders, the capture holders, the
            // player and the player view. Because styleVisible is a constructor value, the fade in
            // or out runs when the caller passes a different value to a new instance.
            subtitleStylePanel(
              panelHeight = panelHeight,
              settings = settings,
              subtitleShiftGeneration = subtitleShiftGeneration,
              ioScope = ioScope,
              context = context,
              disposed = disposed,
              inPip = inPip,
              selectedIsAddon = selectedIsAddon,
              subOffsetOverrideMs = subOffsetOverrideMs,
              currentRequest = currentRequest,
              captureCues = captureCues,
              rawResolvedSubs = rawResolvedSubs,
              resolvedSubs = resolvedSubs,
              subFontSpUi = subFontSpUi,
              playerView = playerView,
              subBoldUi = subBoldUi,
              subColorUi = subColorUi,
              subEdgeUi = subEdgeUi,
              subEdgeColorUi = subEdgeColorUi,
              subBottomUi = subBottomUi,
              textOpts = textOpts,
              subReloadTick = subReloadTick,
              indicator = indicator,
              indicatorTick = indicatorTick,
              player = player,
              capturePositionMs = capturePositionMs,
              captureLoading = captureLoading,
            )
          }
        }
      }

    }
}
