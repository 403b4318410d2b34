/*
 * Draws the header row above an episode list: a bold title that takes the spare width, a shuffle
 * button and, when not on a TV detail screen, a filter chip. The button flips vm.shuffleEpisodes
 * through vm.updateShuffle, and its icon comes from a ShuffleIconContent built from the same vm.
 * The chip's selected state is the caller-owned hideEpisodeDetails. Each tap writes the new value
 * to that state and then to browsingPrivacy, so the two change together.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * {@code item}-block content for the episodes header: the "Episodes" title, a
 * shuffle toggle and, outside TV details, a chip that hides unrevealed episodes.
 */
class EpisodesRowItem(
        private val vm: DetailViewModel,
        private val isTvDetail: Boolean,
        private val browsingPrivacy: BrowsingPrivacy,
        private val hideEpisodeDetails: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the title all the width left after the button and chip, which
            // pushes them to the end of the row even though the arrangement is Start.
            Text(
                    text = "Episodes",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                    modifier = Modifier.weight(1f),
            )
            // Passes the negation of the current flag: if shuffleEpisodes is false, a tap calls
            // updateShuffle(true).
            IconButton(
                    onClick = { vm.updateShuffle(!vm.shuffleEpisodes) },
                    content = { ShuffleIconContent(vm)() },
            )
            // On TV detail screens the chip is left out, so the row holds only the title and the
            // shuffle button.
            if (!isTvDetail) {
                // nextHidden is computed once and used for both writes, so the local state and the
                // privacy setting get the same value; for example, false becomes true in both.
                // Selected chips use the palette accent at 25% alpha, and unselected chips use
                // white at 6%.
                FilterChip(
                        selected = hideEpisodeDetails.value,
                        onClick = {
                            val nextHidden = !hideEpisodeDetails.value
                            hideEpisodeDetails.value = nextHidden
                            browsingPrivacy.setHideUnrevealedEpisodes(nextHidden)
                        },
                        label = { Text("Hide details") },
                        colors =
                                FilterChipDefaults.filterChipColors(
                                        containerColor = Color.White.copy(alpha = 0.06f),
                                        labelColor = textSecondary,
                                        selectedContainerColor =
                                                localPalette.current.accent.copy(alpha = 0.25f),
                                        selectedLabelColor = textPrimary,
                                ),
                )
            }
        }
    }
}
