package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.EmptyState

/** How many titles the hero carousel shows at most. */
internal const val HERO_MAX_TITLES = 8

/**
 * The hero carousel's titles, at most [max]. Rows are taken in turns (the first title of every
 * row, then the second of every row, …), so the carousel mixes the catalogs; a title already
 * picked (same type and id) or without any artwork is skipped.
 */
internal fun featuredTitles(rows: List<CatalogRow>, max: Int = HERO_MAX_TITLES): List<FeaturedTitle> {
    val out = ArrayList<FeaturedTitle>()
    val seen = HashSet<String>()
    val depth = rows.maxOfOrNull { it.items.size } ?: 0
    for (i in 0 until depth) {
        for (row in rows) {
            if (out.size >= max) return out
            val meta = row.items.getOrNull(i) ?: continue
            if (meta.background.isNullOrBlank() && meta.poster.isNullOrBlank()) continue
            if (!seen.add("${meta.type}|${meta.id}")) continue
            out += FeaturedTitle(row.addonId, meta)
        }
    }
    return out
}

/** Grey stand-ins for the hero and three rows while the first rows load. */
@Composable
internal fun HomeLoadingSkeleton() {
    val block = Color.White.copy(alpha = 0.06f)
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .background(block),
        )
        repeat(3) {
            Spacer(Modifier.height(20.dp))
            Box(
                Modifier
                    .padding(horizontal = 16.dp)
                    .width(140.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(block),
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                repeat(4) {
                    Box(
                        Modifier
                            .width(120.dp)
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(block),
                    )
                }
            }
        }
    }
}

/**
 * Home without rows. With no enabled addon it sends the user to the addons; with addons whose
 * catalogs came back empty (or were all hidden from Home) it offers another try.
 */
@Composable
internal fun NoAddonsEmptyState(
    repository: StreamRepository,
    onGoToAddons: () -> Unit,
    onRetry: () -> Unit,
) {
    val addons by repository.addons.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (addons.none { it.enabled }) {
            EmptyState(
                title = "No addons yet",
                description = "Add an addon to fill Home with movies and series.",
                actionLabel = "Add addons",
                onAction = onGoToAddons,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState(
                    title = "Nothing to show",
                    description = "Your addons returned no catalogs for Home. Long-press Home to pick catalogs, or try again.",
                    actionLabel = "Try again",
                    onAction = onRetry,
                )
                TextButton(onClick = onGoToAddons) { Text("Manage addons") }
            }
        }
    }
}
