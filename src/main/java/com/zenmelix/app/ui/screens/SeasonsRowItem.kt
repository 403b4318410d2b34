/*
 * Draws a "Seasons" title and then a horizontally scrolling strip with one SeasonChip for each
 * entry in seasons, in list order. A chip is marked selected when its number equals
 * vm.selectedSeason. Tapping it calls vm.selectSeason with that number and meta.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.ui.theme.textPrimary

/**
 * {@code item}-block content for the seasons section: a "Seasons" header above
 * a horizontal row with one entry per season, keyed by the season number.
 */
class SeasonsRowItem(
        private val seasons: List<Int>,
        private val vm: DetailViewModel,
        private val meta: MetaDetail,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
                text = "Seasons",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = {
                    items(
                            count = seasons.size,
                            key = { idx -> seasons[idx] },
                            itemContent = { idx ->
                                val s = seasons[idx]
                                SeasonChip(
                                        season = s,
                                        selected = vm.selectedSeason == s,
                                        onClick = { vm.selectSeason(s, meta) },
                                )
                            },
                    )
                },
        )
    }
}
