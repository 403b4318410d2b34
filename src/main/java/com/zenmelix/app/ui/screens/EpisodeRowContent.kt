/*
 * Shows a show's episodes as a horizontally scrolling row of cards, followed by an 8dp spacer. For
 * each episode it works out whether the card is selected, whether its details are hidden, and
 * whether it is watched, then passes these to EpisodeCardA. The card's select, reveal and hide
 * callbacks are remembered action objects. The revealed-episode set is a MutableState that this
 * row reads and that the reveal and hide actions receive. Content is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.WatchedMarks

internal class EpisodeRowContent(
  private val episodes: List<Video>,
  private val vm: DetailViewModel,
  private val revealedEpisodeIds: MutableState<Set<String>>,
  private val meta: MetaDetail,
  private val isTvDetail: Boolean,
  private val browsingPrivacy: BrowsingPrivacy,
  private val episodeShowKey: String,
  private val hideEpisodeDetails: MutableState<Boolean>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Collecting the watched keys as state makes every card recompose when a watched mark is added
    // or removed.
    val watchedKeys by WatchedMarks.keys.collectAsState()
    LazyRow(
      contentPadding = PaddingValues(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      itemsIndexed(
        episodes,
        // The index keeps keys unique when the same episode id appears twice.
        key = { episodeIndex, video -> "${video.id}_$episodeIndex" },
      ) { _, video ->
        val isSelected = vm.selectedVideo?.id == video.id
        // Reading revealedEpisodeIds.value during composition subscribes the row, so a reveal or
        // hide that changes the set redraws the affected cards.
        val isRevealed = video.id in revealedEpisodeIds.value
        val rowHideEpisodeDetails =
          BrowsingPrivacy.shouldHideEpisodeDetails(
            hideEpisodeDetails = hideEpisodeDetails.value,
            isRevealed = isRevealed,
          )
        // The watched key is built from the show's meta.id plus season and episode, not from
        // video.id, so it is shared by all entries with the same numbers.
        val rowWatched =
          watchedKeys.contains(WatchedMarks.episodeKey(meta.id, video.season, video.episode))
        EpisodeCardA(
          video = video,
          isSelected = isSelected,
          rowHideEpisodeDetails = rowHideEpisodeDetails,
          watched = rowWatched,
          hideEpisodeDetails = hideEpisodeDetails.value,
          isTvDetail = isTvDetail,
          onSelect = remember(vm, video) { SelectEpisodeAction(vm, video) },
          onReveal =
            remember(revealedEpisodeIds, browsingPrivacy, episodeShowKey, video) {
              // remember keeps the same action object across recompositions until one of its keys
              // changes, so the card is not handed a new callback each frame.
              RevealEpisodeAction(browsingPrivacy, episodeShowKey, video, revealedEpisodeIds)
            },
          onHide =
            remember(revealedEpisodeIds, browsingPrivacy, episodeShowKey, video) {
              HideEpisodeAction(browsingPrivacy, episodeShowKey, video, revealedEpisodeIds)
            },
        )
      }
    }
    Spacer(Modifier.height(8.dp))
  }
}
