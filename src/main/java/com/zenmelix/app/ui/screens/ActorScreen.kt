/*
 * Shows one person's page: a back header, the person's photo and title counts, and grids of their
 * movies and series, where a tap opens a title's detail and a long press opens a sheet to add that
 * title to a custom list. ActorScreen loads the PersonDetail from StreamRepository in a
 * LaunchedEffect and holds the result and a loading flag in state keyed on the person, so
 * switching person starts again from the loading view. The LazyColumn picks loading, empty or
 * filled rows from that state, and each non-empty list becomes one fixed-height grid. Both grids
 * write the long-pressed title into one shared state, and that state shows AddToListSheet until it
 * is dismissed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.components.PrefetchingRemoteImage
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.PersonDetail
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.AccentPink

/**
 * Entry point of the person page; onOpenDetail receives a title's type then its id, in that order,
 * as taken from the MetaPreview.
 */
@Composable
fun ActorScreen(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    personId: Int,
    personName: String? = null,
    onBack: () -> Unit,
    onOpenDetail: (String, String) -> Unit
) {
    // Keying remember on personId and personName throws away the previous person's data when
    // either changes, so stale results are never shown for a new person.
    var person by remember(personId, personName) { mutableStateOf<PersonDetail?>(null) }
    var isLoading by remember(personId, personName) { mutableStateOf(true) }
    // Not keyed on the person, so an open add-to-list sheet stays open across a person change
    // until it is dismissed.
    val addTarget = remember { mutableStateOf<MetaPreview?>(null) }

    // The effect restarts whenever the person changes, cancelling any load still running for the
    // previous one.
    LaunchedEffect(personId, personName) {
        isLoading = true
        // Any exception from the repository becomes null, which the list below shows as the
        // load-failed message rather than crashing the screen.
        person = runCatching { repository.getPerson(personId, personName) }.getOrNull()
        isLoading = false
    }

    GlowBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // ActorScreen passes null for both logo and backdrop, so the header always shows the
            // plain title text without an image behind it.
            item(key = "header") {
                DetailHeader(
                    subtitle = "Actor",
                    title = "Actor",
                    logoUrl = null,
                    backdrop = null,
                    onBack = onBack
                )
            }

            // Copied into a local val because a delegated var cannot be smart-cast, and the
            // branches below need a non-null PersonDetail.
            val actor = person
            when {
                // The loading check comes first, so the spinner wins even while person still holds
                // an earlier value.
                isLoading -> item(key = "loading") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 60.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = AccentPink)
                    }
                }
                // Reached only after loading ends with a null result, whether the repository
                // returned null or threw.
                actor == null -> item(key = "empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("No se pudo cargar", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                else -> {
                    item(key = "info") { ActorInfo(actor) }
                    // A list that is empty drops both its heading and its grid, so a person with
                    // only series shows no movie section at all.
                    if (actor.movies.isNotEmpty()) {
                        item(key = "movies_header") {
                            SectionHeader("Peliculas")
                        }
                        item(key = "movies_grid") {
                            FilmographyGrid(
                                list = actor.movies,
                                onOpenDetail = onOpenDetail,
                                onSelect = { addTarget.value = it }
                            )
                        }
                    }
                    if (actor.series.isNotEmpty()) {
                        item(key = "series_header") {
                            SectionHeader("Series")
                        }
                        item(key = "series_grid") {
                            FilmographyGrid(
                                list = actor.series,
                                onOpenDetail = onOpenDetail,
                                onSelect = { addTarget.value = it }
                            )
                        }
                    }
                }
            }
        }
    }

    // The year keeps only the digits of releaseInfo and parses the first four; for example
    // "2010–2015" gives digits "20102015", then "2010", then 2010, while a null or digit-free
    // releaseInfo gives null.
    addTarget.value?.let { item ->
        AddToListSheet(
            listsRepository = listsRepository,
            addonId = "community.plaviometa",
            type = item.type,
            metaId = item.id,
            name = item.name,
            poster = item.poster,
            onDismiss = { addTarget.value = null },
            repository = repository,
            year = item.releaseInfo?.filter { it.isDigit() }?.take(4)?.toIntOrNull(),
            rating = item.imdbRating
        )
    }
}

/**
 * Lays out one filmography list as a grid whose height is fixed in advance from the item count, so
 * it can sit inside the outer LazyColumn without a nested scrolling conflict.
 */
@Composable
private fun FilmographyGrid(
    list: List<MetaPreview>,
    onOpenDetail: (String, String) -> Unit,
    onSelect: (MetaPreview) -> Unit = {}
) {
    // Screen width minus 48dp of side space; for example a 400dp-wide screen gives 352.
    val safeWidth = LocalConfiguration.current.screenWidthDp - 48
    val columns = adaptiveColumnCount(safeWidth)
    // Lazy grid keys must be unique, so titles repeated with the same type and id are dropped
    // here, keeping the first of each.
    val uniqueList = list.distinctBy { "${it.type}|${it.id}" }
    // Ceiling division of items by columns; for example 7 titles in 3 columns give (7 + 2) / 3 = 3
    // rows, which at 244dp each gives a grid 732dp tall.
    val rows = ((uniqueList.size + columns - 1) / columns)
    val itemHeight = 244.dp
    // Fixed height so the grid can be nested inside the scrolling LazyColumn
    val gridHeight = itemHeight * rows
    // The row count above comes from adaptiveColumnCount, while the grid itself places cells by
    // the 140dp adaptive rule.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(gridHeight),
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The same type-and-id key as the dedupe step, which keeps each card's state tied to its
        // title when the list changes.
        items(uniqueList, key = { "${it.type}|${it.id}" }) { preview ->
            FilmographyItem(preview, onOpenDetail, onSelect)
        }
    }
}

/**
 * Top of a detail-like page: a back button, a small [subtitle] over the [title] (or the title's
 * [logoUrl] when there is one), drawn over a faded [backdrop] when one is given.
 */
@Composable
private fun DetailHeader(
    subtitle: String,
    title: String,
    logoUrl: String?,
    backdrop: String?,
    onBack: () -> Unit,
) {
    val background = LocalPalette.current.background
    Box(Modifier.fillMaxWidth()) {
        // A blank backdrop string is treated like null, so no image or overlay is drawn for it.
        if (!backdrop.isNullOrBlank()) {
            SafePosterImage(url = backdrop, contentDescription = null, modifier = Modifier.matchParentSize())
            // The overlay runs from the page background at 30 percent opacity down to fully
            // opaque, fading the backdrop into the page towards the bottom of the header.
            Box(
                Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(background.copy(alpha = 0.3f), background))),
            )
        }
        // The status bar inset is applied to the content only, so a backdrop can still extend up
        // behind the status bar.
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 12.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
        ) {
            GlassIconButton(icon = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", onClick = onBack)
            Spacer(Modifier.height(12.dp))
            Column(Modifier.padding(horizontal = 4.dp)) {
                Text(
                    subtitle.uppercase(),
                    color = LocalPalette.current.accent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // When a logo is shown the title is used only as its content description and is
                // not drawn as text.
                if (!logoUrl.isNullOrBlank()) {
                    PrefetchingRemoteImage(
                        model = logoUrl,
                        contentDescription = title,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.height(64.dp),
                    )
                } else {
                    Text(
                        title,
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The person's photo, name and how many movies and series they appear in. */
@Composable
private fun ActorInfo(actor: PersonDetail) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 96dp box is clipped to a circle before the background is set, so both the fill
        // and the photo appear round; the fill stays visible wherever the photo does not cover it.
        Box(
            Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Color(0xFF15151C)),
        ) {
            SafePosterImage(url = actor.photo, contentDescription = actor.name, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                actor.name,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Empty lists are left out and the rest are joined with a middle dot; for example 1
            // movie and 3 series give "1 movie · 3 series", while zero of both leaves the list
            // empty and no line is drawn.
            val counts = listOfNotNull(
                actor.movies.size.takeIf { it > 0 }?.let { "$it " + if (it == 1) "movie" else "movies" },
                actor.series.size.takeIf { it > 0 }?.let { "$it series" },
            )
            if (counts.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(counts.joinToString(" · "), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Heading above one filmography grid. */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        color = textPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}

/** One title of the filmography: a tap opens it, a long press offers it to a list. */
@Composable
private fun FilmographyItem(
    preview: MetaPreview,
    onOpenDetail: (String, String) -> Unit,
    onSelect: (MetaPreview) -> Unit,
) {
    PosterCard(
        item = preview,
        onClick = { onOpenDetail(preview.type, preview.id) },
        onLongClick = { onSelect(preview) },
        modifier = Modifier.fillMaxWidth(),
    )
}
