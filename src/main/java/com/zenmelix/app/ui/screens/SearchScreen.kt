/*
 * Builds the search screen, where each change to the text field restarts a search that fills a
 * poster grid and a row of cast names. When there are no results and no filter is active, it shows
 * search history and a ranked popular list instead. The query, the filter chips and the last
 * searched query are kept with rememberSaveable, while results are kept in plain remembered state
 * and tagged with the query they answer. The grid shows those results after the genre, year and
 * rating chips are applied, and a nested-scroll connection slides the header up as the grid
 * scrolls. Opening a title or person records the query in history, and a long press on a poster
 * opens the add-to-list dialog.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CachedMeta
import com.zenmelix.app.data.CastMember
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.SearchHistory
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.AddToListDialog
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.PosterRatingChip
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.VoiceSearchButton
import com.zenmelix.app.ui.components.armArtTransition
import com.zenmelix.app.ui.components.artSharedElement
import com.zenmelix.app.ui.components.artTransitionKey
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Caption printed under every result poster in GridPoster, the same for each title.
 */
private const val SEARCH_SOURCE_CAPTION = "Plavio Search"

/**
 * onOpenDetail receives the addon id, the meta type and the meta id, in that order. onOpenPerson
 * receives the cast member's id and name, and by default does nothing.
 */
@Composable
fun SearchScreen(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    onOpenDetail: (String, String, String) -> Unit,
    onOpenPerson: (Int, String) -> Unit = { _, _ -> },
) {
    // Title chosen by a long press on a poster. While it is non-null the add-to-list dialog is
    // shown, and dismissing the dialog sets it back to null.
    var listTarget by remember { mutableStateOf<CachedMeta?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var selectedGenre by rememberSaveable { mutableStateOf<String?>(null) }
    var yearFilter by rememberSaveable { mutableStateOf(SearchYearFilter.ANY) }
    var ratingFilter by rememberSaveable { mutableStateOf(SearchRatingFilter.ANY) }
    // Last trimmed query the search effect acted on. It is saved so that, after recreation, the
    // same query does not count as a change and the chosen filters are not cleared.
    var searchedQuery by rememberSaveable { mutableStateOf("") }
    // Not saveable, so after recreation these lists start empty until the search effect runs again
    // for the restored query.
    var results by remember { mutableStateOf(emptyList<CachedMeta>()) }
    var castResults by remember { mutableStateOf(emptyList<CastMember>()) }
    var loading by remember { mutableStateOf(false) }
    // The trimmed query that results and castResults answer, compared below with the current
    // trimmed text.
    var resultsQuery by remember { mutableStateOf("") }
    var castQuery by remember { mutableStateOf("") }

    val trimmed = query.trim()
    // Results are only shown while they still belong to the current query.
    val visibleResults = if (trimmed == resultsQuery) results else emptyList()
    val visibleCast = if (trimmed == castQuery) castResults else emptyList()
    // Chip genres come only from the visible titles: every genre, without duplicates, sorted and
    // cut to the first 14. Titles carrying 20 distinct genres would show only the first 14
    // alphabetically.
    val genres = remember(visibleResults) {
        visibleResults.flatMap { it.meta.genres }.distinct().sorted().take(14)
    }
    // The genre is applied first. The year and rating refinements then run on that subset, reading
    // each item's release info and rating string.
    val filteredResults = remember(visibleResults, selectedGenre, yearFilter, ratingFilter) {
        val byGenre = if (selectedGenre != null) visibleResults.filter { selectedGenre in it.meta.genres } else visibleResults
        filterSearchRefinements(byGenre, yearFilter, ratingFilter, { it.meta.releaseInfo }, { it.meta.imdbRating })
    }
    // Resets all three refinements at once. The All chip and the search effect both use it, so All
    // clears the year and rating as well as the genre.
    val clearGenre: () -> Unit = { selectedGenre = null; yearFilter = SearchYearFilter.ANY; ratingFilter = SearchRatingFilter.ANY }

    val context = LocalContext.current.applicationContext
    // Read once when the screen first composes, then read again after each recorded search.
    var history by remember { mutableStateOf(SearchHistory.get(context)) }
    var popular by remember { mutableStateOf(emptyList<CachedMeta>()) }

    // Runs when a title or person is opened or the keyboard search action fires. Blank text is not
    // recorded, and reading the full history again shows the list as SearchHistory stores it after
    // the add.
    fun recordSettledSearch() {
        query.trim().takeIf { it.isNotEmpty() }?.let {
            SearchHistory.add(context, it)
            history = SearchHistory.get(context)
        }
    }

    // Loads the popular titles once when the screen enters composition. They fill the fallback
    // list.
    LaunchedEffect(Unit) {
        popular = repository.popular()
    }

    // Keyed on the raw text, so every edit cancels the running effect and starts it again with the
    // new value.
    LaunchedEffect(query) {
        val current = query.trim()
        // The genre, year and rating filters are reset only when the trimmed text changes. Adding
        // a trailing space keeps them, and so does a restart with the same saved query.
        if (current != searchedQuery) {
            searchedQuery = current
            clearGenre()
        }
        // Blank text stops the spinner but leaves the old lists in state. They stay hidden because
        // the empty text no longer equals resultsQuery or castQuery.
        if (current.isEmpty()) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // Results and cast are tagged with their own query. The grid can show titles before the
        // cast search returns, and a slower older response stays hidden once the text has moved
        // on.
        // The primary search (TMDB with a key, else the search door) with the catalogs' titles.
        results = repository.searchAll(current)
        // Tagging right after the title search lets the grid appear while the cast search is still
        // pending. loading stays true until both searches finish.
        resultsQuery = current
        castResults = repository.searchCast(current)
        castQuery = current
        loading = false
    }

    // Measured pixel heights of the whole header column, the genre chip row and the search field.
    // They set the grid's top padding, the overlap limit and the fallback list's top padding.
    var headerHeightPx by remember { mutableIntStateOf(0) }
    var genreRowHeightPx by remember { mutableIntStateOf(0) }
    var searchBarHeightPx by remember { mutableIntStateOf(0) }
    // Both the overlap and the grid state are keyed on resultsQuery, so each new result set starts
    // scrolled to the top with the header fully shown.
    var overlapPx by remember(resultsQuery) { mutableFloatStateOf(0f) }
    val gridState = remember(resultsQuery) { LazyGridState() }
    val overlapConnection = remember(gridState) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Slide the genre row under the search bar while the grid scrolls.
                val maxOverlap = minOf(genreRowHeightPx, headerHeightPx).toFloat()
                // The grid is at its top only when the first item is visible with no scroll
                // offset.
                val atTop = gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0
                // Dragging down while the grid is scrolled into its content goes to the grid
                // first. The header only slides back once the grid is at its very top, or when it
                // sits past the current maximum.
                if (available.y > 0f && !atTop && overlapPx <= maxOverlap) return Offset.Zero
                // Scrolling up gives a negative y, which grows the overlap, and the overlap stays
                // between 0 and maxOverlap. Example with maxOverlap 60: at overlap 50, a drag of
                // -30 gives next 60 and consumed 10, so the grid gets the other -20. At the top
                // with overlap 20, a drag of +30 gives next 0 and consumed -20, so the grid gets
                // the other 10.
                val next = (overlapPx - available.y).coerceIn(0f, maxOverlap)
                val consumed = next - overlapPx
                overlapPx = next
                // Returns the part the header used; the nested-scroll system passes the rest of
                // the delta on to the grid.
                return Offset(0f, -consumed)
            }
        }
    }
    val density = LocalDensity.current
    // Used as the grid's top padding, so the first row starts below the header while it is fully
    // shown.
    val headerHeight = with(density) { headerHeightPx.toDp() }
    // A selected genre, year or rating keeps the grid up even when it filters out every title.
    // Otherwise the screen would switch to the popular list while a filter is still active.
    val hasGenreResults = filteredResults.isNotEmpty() || selectedGenre != null ||
        yearFilter != SearchYearFilter.ANY || ratingFilter != SearchRatingFilter.ANY
    val hasCast = visibleCast.isNotEmpty()
    // The grid is shown when there are visible cast names, filtered titles or an active
    // refinement; otherwise the history and popular list are shown.
    val showResults = hasGenreResults || hasCast

    GlowBackground {
        // The connection sits on the Box, so scrolls from the grid pass through onPreScroll before
        // the grid consumes them.
        Box(Modifier.fillMaxSize().nestedScroll(overlapConnection)) {
            if (showResults) {
                // Uses adaptive columns at least 110 dp wide each.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    state = gridState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = headerHeight, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (hasCast) {
                        // The cast names form one full-width item above the posters, so they
                        // scroll together with the grid.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(visibleCast) { member ->
                                    Text(
                                        member.name,
                                        modifier = Modifier.clickable {
                                            // The query is recorded before leaving the screen for
                                            // the person.
                                            recordSettledSearch()
                                            onOpenPerson(member.id, member.name)
                                        },
                                        color = textPrimary,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                    // A tap records the query and opens the detail screen, and a long press sets
                    // listTarget, which opens the add-to-list dialog.
                    items(filteredResults) { item ->
                        GridPoster(
                            item,
                            onClick = {
                                recordSettledSearch()
                                onOpenDetail(item.addonId, item.meta.type, item.meta.id)
                            },
                            onLongClick = { listTarget = item },
                        )
                    }
                }
            } else {
                // Padded by the search field's height alone rather than the whole header.
                LazyColumn(
                    contentPadding = PaddingValues(
                        top = with(density) { searchBarHeightPx.toDp() },
                        bottom = 24.dp,
                    ),
                ) {
                    // History appears only while the text is blank. Text that finds nothing shows
                    // just the popular list.
                    if (trimmed.isEmpty()) {
                        // Tapping an entry sets the query, which restarts the search effect.
                        items(history) { entry ->
                            Text(
                                entry,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { query = entry }
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                color = textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // Ranks are 1-based, so the first popular title shows 1.
                    itemsIndexed(popular) { index, item ->
                        PopularRow(index + 1, item) {
                            onOpenDetail(item.addonId, item.meta.type, item.meta.id)
                        }
                    }
                }
            }
            // Declared after the content so it is drawn on top of it. The offset moves the header
            // up by overlapPx without changing its measured height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, -overlapPx.roundToInt()) }
                    .onSizeChanged { headerHeightPx = it.height },
            ) {
                // While a search runs, the trailing slot shows a spinner in place of the voice
                // button. A voice result replaces the whole query and starts a new search.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .onSizeChanged { searchBarHeightPx = it.height },
                    singleLine = true,
                    trailingIcon = if (loading) {
                        { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
                    } else {
                        { VoiceSearchButton(onResult = { query = it }) }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { recordSettledSearch() }),
                )
                // The chip row exists only while the visible titles carry at least one genre.
                if (genres.isNotEmpty()) {
                    // When the chip row leaves composition its height goes back to 0. That makes
                    // maxOverlap 0, so the header can no longer slide up.
                    DisposableEffect(Unit) { onDispose { genreRowHeightPx = 0 } }
                    LazyRow(
                        modifier = Modifier.onSizeChanged { genreRowHeightPx = it.height },
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item {
                            // Selected whenever no genre is chosen, even if a year or rating is
                            // active. Its click clears all three.
                            FilterChip(
                                selected = selectedGenre == null,
                                onClick = clearGenre,
                                label = { Text("All") },
                            )
                        }
                        // Tapping the selected genre deselects it, and tapping another genre
                        // switches to that one.
                        items(genres) { genre ->
                            FilterChip(
                                selected = genre == selectedGenre,
                                onClick = { selectedGenre = if (genre == selectedGenre) null else genre },
                                label = { Text(genre) },
                            )
                        }
                        // Year and rating chips are single-choice. Tapping the selected chip keeps
                        // it selected, and ANY is the way back to no limit.
                        items(SearchYearFilter.entries) { year ->
                            FilterChip(selected = year == yearFilter, onClick = { yearFilter = year }, label = { Text(year.label) })
                        }
                        items(SearchRatingFilter.entries) { rating ->
                            FilterChip(selected = rating == ratingFilter, onClick = { ratingFilter = rating }, label = { Text(rating.label) })
                        }
                    }
                }
            }
            // Shown over the whole screen until dismissed.
            listTarget?.let { target ->
                AddToListDialog(
                    meta = target,
                    listsRepository = listsRepository,
                    onDismiss = { listTarget = null },
                )
            }
        }
    }
}

/** Ranked row in the popular list. */
@Composable
internal fun PopularRow(rank: Int, meta: CachedMeta, onClick: () -> Unit) {
    // The rank column is fixed at 30 dp so the names line up, and the name takes the remaining
    // width, cut to one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusRing(shape = RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$rank",
            modifier = Modifier.width(30.dp),
            color = LocalPalette.current.accent,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            meta.meta.name,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Two known types get fixed labels; any other type has its first letter capitalised, so
        // "tv" becomes "Tv".
        val type = when (meta.meta.type) {
            "movie" -> "Movie"
            "series" -> "Series"
            else -> meta.meta.type.replaceFirstChar { it.uppercase() }
        }
        // Keeps only digits and takes the first four, and only when four exist. "2019–2022" gives
        // "2019", while "99" gives null, so only the type is shown.
        val year = meta.meta.releaseInfo?.filter { it.isDigit() }?.take(4)?.takeIf { it.length == 4 }
        Text(
            text = if (year != null) "$type · $year" else type,
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Poster tile for search results. */
@Composable
private fun GridPoster(meta: CachedMeta, onClick: () -> Unit, onLongClick: () -> Unit = {}) {
    // Per-entry key for the shared art transition.
    val entryKey = remember { UUID.randomUUID().toString() }
    // entryKey stays fixed while this tile stays in composition, so each tile has its own key next
    // to the art key built from the type and id.
    val artKey = artTransitionKey(meta.meta.type, meta.meta.id)
    // A tap arms the art transition before calling onClick, so it is ready when the detail screen
    // opens.
    Column(
        modifier = Modifier
            .tvFocusRing(shape = RoundedCornerShape(12.dp))
            .combinedClickable(
                onClick = { armArtTransition(artKey, entryKey); onClick() },
                onLongClick = onLongClick,
            ),
    ) {
        Box(
            modifier = Modifier
                .artSharedElement(artKey, entryKey)
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .border(1.dp, glassBorder, RoundedCornerShape(12.dp)),
        ) {
            // Falls back to the background image when there is no poster.
            SafePosterImage(
                url = meta.meta.poster ?: meta.meta.background,
                contentDescription = meta.meta.name,
                modifier = Modifier.fillMaxSize(),
            )
            // The chip is shown only when the text before '/' parses to a positive number.
            // "7.5/10" shows, while "0" or "N/A" shows nothing.
            meta.meta.imdbRating?.takeIf { (it.substringBefore('/').trim().toDoubleOrNull() ?: 0.0) > 0.0 }?.let { rating ->
                PosterRatingChip(rating, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            meta.meta.name,
            color = textPrimary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Every tile shows the same fixed caption below its title.
        Text(
            text = SEARCH_SOURCE_CAPTION,
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
