/*
 * Draws the search screen as one composable that switches between four views: a landing list, a
 * loading grid, a no-results message, and a results view. The choice depends on the trimmed query,
 * the searching flag and whether results exist. The header (title, query field, genre chips) and
 * every other view are siblings in a single Box, so each view is pushed down by headerDp to sit
 * below the header. The root, header and actors blocks write their measured pixel heights into
 * shared int states. The results view reads those heights to place a full-screen titles layer,
 * which slides up as layerLiftPx grows. Taps on actors and result tiles push the current query
 * into search history before calling the navigation callbacks, and a long press on a tile opens
 * the add-to-list sheet composed at the end of the Box.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.zenmelix.app.data.CachedMeta
import com.zenmelix.app.data.CastMember
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlin.math.roundToInt

/**
 * Holds the caller's Compose state objects, callbacks and measured sizes for invoke to draw from.
 * Every user action writes back into these shared states (query, genre, history, heights, sheet
 * target) rather than into local state, so the caller sees each change. hasResultsState,
 * hasActorsStrip and hasTitlesLayer are plain vals, so they stay fixed for the life of an
 * instance.
 */
internal class SearchScreenBoxContent(
    private val rootHeightState: androidx.compose.runtime.MutableIntState,
    private val headerDp: Dp,
    private val appContext: Context,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val onOpenDetail: (String, String, String) -> Unit,
    private val hasResultsState: Boolean,
    private val hasActorsStrip: Boolean,
    private val hasTitlesLayer: Boolean,
    private val headerHeightState: androidx.compose.runtime.MutableIntState,
    private val actorsHeightState: androidx.compose.runtime.MutableIntState,
    private val density: Density,
    private val genres: List<String>,
    private val selectedGenre: androidx.compose.runtime.MutableState<String?>,
    private val history: androidx.compose.runtime.MutableState<List<String>>,
    private val popular: androidx.compose.runtime.MutableState<List<CachedMeta>>,
    private val searching: androidx.compose.runtime.MutableState<Boolean>,
    private val visiblePeople: List<CastMember>,
    private val onOpenActor: (Int, String) -> Unit,
    private val layerLiftPx: androidx.compose.runtime.MutableFloatState,
    private val overlapConnection: androidx.compose.ui.input.nestedscroll.NestedScrollConnection,
    private val resultsGridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val visibleResults: List<CachedMeta>,
    private val clearRefinements: () -> Unit,
    private val sheetTarget: androidx.compose.runtime.MutableState<CachedMeta?>,
    private val listsRepository: CustomListsRepository,
    private val repository: StreamRepository,
) {

    // The view is chosen by the trimmed query first and only then by searching and
    // hasResultsState, so a blank query always shows the landing list, even while a search is
    // still running. The add-to-list sheet is composed outside the branches, so it appears
    // whichever view is shown.
    @Composable
    fun invoke(glowBackground: BoxScope) {
        // The root height stored here later sizes the titles layer, so that layer is as tall as
        // the whole Box, not just the space left below the header.
        Box(Modifier.fillMaxSize().onSizeChanged { rootHeightState.intValue = it.height }) {
            // Refinement block (title + search bar + genres).
            Column(Modifier.fillMaxWidth().onSizeChanged { headerHeightState.intValue = it.height }) {
                Text("Search", color = textPrimary, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(16.dp))
                // The field's container and border colours are transparent, so the rounded
                // liquidGlass wrapper supplies the only visible backdrop and outline.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .liquidGlass(RoundedCornerShape(50)),
                ) {
                    // Each keystroke writes straight into the shared query state. Once the trimmed
                    // text is non-blank, the screen leaves the landing view on the next
                    // recomposition.
                    OutlinedTextField(
                        value = query.value, onValueChange = { query.value = it },
                        singleLine = true, placeholder = { Text("Movies, series or actors…") },
                        leadingIcon = { Icon(Icons.Filled.Search, null, tint = textSecondary) },
                        trailingIcon = {
                            if (query.value.isNotEmpty()) {
                                // Setting the query to empty brings back the landing view and
                                // hides the genre row. The button is composed only while the query
                                // has any characters, spaces included.
                                IconButton(onClick = { query.value = "" }) {
                                    Icon(Icons.Filled.Close, null, tint = textSecondary)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(50),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                            cursorColor = LocalPalette.current.accent,
                        ),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Whitespace alone counts as an empty query here, so genre chips need a non-blank
                // query and at least one genre. The spacer below sits inside this condition, so
                // the measured header height shrinks by both the row and the spacer when they are
                // hidden.
                if (genres.isNotEmpty() && query.value.trim().isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        modifier = Modifier.fillMaxWidth()) {
                        // The fixed "All" chip stands for "no genre filter" and is selected
                        // exactly when selectedGenre is null.
                        item(key = "genre_all") {
                            val selected = selectedGenre.value == null
                            // Tapping "All" always sets null, even when it is already selected.
                            FilterChip(selected = selected, onClick = { selectedGenre.value = null },
                                label = { Text("All") },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = Color.Transparent,
                                    selectedContainerColor = LocalPalette.current.accent.copy(alpha = 0.24f),
                                    labelColor = textPrimary,
                                    selectedLabelColor = textPrimary),
                                border = FilterChipDefaults.filterChipBorder(enabled = true, selected = selected,
                                    borderColor = Color.White.copy(alpha = 0.14f),
                                    selectedBorderColor = LocalPalette.current.accent.copy(alpha = 0.60f),
                                    borderWidth = 1.dp, selectedBorderWidth = 1.dp))
                        }
                        // Keys are built from the genre text alone, so the genre list must hold
                        // distinct names to keep the row's keys unique.
                        items(genres.size, key = { "genre_${genres[it]}" }) { idx ->
                            val g = genres[idx]
                            val selected = selectedGenre.value == g
                            // Tapping the selected genre clears it back to null. The chips
                            // therefore act as a single-choice toggle, with "All" marking the
                            // empty choice.
                            FilterChip(selected = selected,
                                onClick = { selectedGenre.value = if (selected) null else g },
                                label = { Text(g) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = Color.Transparent,
                                    selectedContainerColor = LocalPalette.current.accent.copy(alpha = 0.24f),
                                    labelColor = textPrimary,
                                    selectedLabelColor = textPrimary),
                                border = FilterChipDefaults.filterChipBorder(enabled = true, selected = selected,
                                    borderColor = Color.White.copy(alpha = 0.14f),
                                    selectedBorderColor = LocalPalette.current.accent.copy(alpha = 0.60f),
                                    borderWidth = 1.dp, selectedBorderWidth = 1.dp))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // The 104 dp bottom padding matches the loading and results grids below, so all
            // scrolling views end with the same gap.
            if (query.value.trim().isEmpty()) {
                // Landing state — recent queries + trending titles.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(top = headerDp),
                    contentPadding = PaddingValues(bottom = 104.dp)
                ) {
                    // The recent-search header and chips are emitted only while history has at
                    // least one entry.
                    if (history.value.isNotEmpty()) {
                        item(key = "recent_header") {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text("Recent searches", color = textPrimary, fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                                // History takes whatever list the history repository returns from
                                // clear, so the shown list always reflects that repository's
                                // result rather than a local edit.
                                TextButton(onClick = { history.value = SearchHistoryRepository.clear(appContext) }) {
                                    Text("Clear", color = LocalPalette.current.accent)
                                }
                            }
                        }
                        item(key = "recent_chips") {
                            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Chip keys use the query text, so history entries must be
                                // distinct or the row gets duplicate keys.
                                items(history.value.size, key = { "rh_${history.value[it]}" }) { hidx ->
                                    val q = history.value[hidx]
                                    // Tapping a recent query puts it back in the field, which
                                    // moves the screen out of the landing view at once. This path
                                    // does not push it to history again.
                                    AssistChip(onClick = { query.value = q },
                                        label = { Text(q) },
                                        colors = AssistChipDefaults.assistChipColors(
                                            containerColor = Color.White.copy(alpha = 0.06f),
                                            labelColor = textPrimary))
                                }
                            }
                            // The spacer lives inside the chips item, so the extra gap before the
                            // trending header exists only when history is shown.
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                    // The trending header and rows are emitted only while the popular list is
                    // non-empty.
                    if (popular.value.isNotEmpty()) {
                        item(key = "popular_header") {
                            Text("Trending now", color = textPrimary, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                        }
                        val popularItems = popular.value
                        // The key includes the index, so two trending entries with the same addon
                        // and meta id still get distinct keys. A tap on a row opens detail
                        // directly and, unlike result tiles and actors, does not push the query
                        // into history.
                        itemsIndexed(popularItems,
                            key = { i, m -> "pop_${m.addonId}_${m.meta.id}_$i" }) { _, r ->
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { onOpenDetail(r.addonId, r.meta.type, r.meta.id) }
                                    .padding(horizontal = 20.dp, vertical = 10.dp)) {
                                // The fixed 54 by 78 dp slot keeps its dark fill whenever the
                                // poster is null or empty, so every row keeps the same height.
                                Box(Modifier.width(54.dp).height(78.dp)
                                    .clip(RoundedCornerShape(8.dp)).background(Color(0xFF15151C))) {
                                    if (!r.meta.poster.isNullOrEmpty()) {
                                        AsyncImage(model = r.meta.poster, contentDescription = null,
                                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                    }
                                }
                                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                    // Long titles are cut to two lines with an ellipsis so the row
                                    // stays near the poster height.
                                    Text(r.meta.name, color = textPrimary, fontWeight = FontWeight.Bold,
                                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyLarge)
                                    val imdb = r.meta.imdbRating
                                    // The meta line is shown only when imdbRating is non-empty,
                                    // and it also carries the upper-cased type. For example,
                                    // rating "7.8" with type "movie" gives "★ 7.8  MOVIE". Without
                                    // a rating the type is hidden too.
                                    if (!imdb.isNullOrEmpty()) {
                                        Text("★ ${imdb}  ${r.meta.type.uppercase()}", color = textSecondary,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                    // The hint appears only when both history and trending are empty, so the
                    // landing list is never blank.
                    if (history.value.isEmpty() && popular.value.isEmpty()) {
                        item(key = "landing_hint") {
                            Column(Modifier.fillMaxWidth().padding(32.dp),
                                horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("Find a movie, series or actor.",
                                    color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            } else if (searching.value && !hasResultsState) {
                // While a search runs with no results yet, twelve placeholder cards fill a grid
                // with the same adaptive 110 dp columns, spacing and padding as the results grid.
                // This keeps the layout from jumping when results arrive.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    modifier = Modifier.fillMaxSize().padding(top = headerDp),
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 104.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) { items(12) { SearchPlaceholderCard() } }
            } else if (!hasResultsState) {
                // This view is reached when the query is non-blank, no search is running and no
                // results exist. The message shows the query exactly as typed, surrounding spaces
                // included.
                Box(Modifier.fillMaxSize().padding(top = headerDp), contentAlignment = Alignment.Center) {
                    Text("No results for \"${query.value}\"",
                        color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Actors strip — outside search bar block
                if (hasActorsStrip) {
                    // onSizeChanged comes after the top padding, so the stored actors height
                    // excludes headerDp. The titles layer adds headerHeightState separately
                    // instead of counting the padding twice.
                    Column(Modifier.fillMaxWidth().padding(top = headerDp)
                        .onSizeChanged { actorsHeightState.intValue = it.height }) {
                        Text(
                            "Actors",
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp)
                        )
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // People are de-duplicated by id when it is positive and otherwise by
                            // trimmed, lower-cased name. Two id-0 entries named "Ann Lee" and "
                            // ann lee " collapse to the first one. An entry with id 12 and an id-0
                            // entry with the same name both stay, because their keys differ (12
                            // versus the name).
                            val actors = visiblePeople.distinctBy { it.id.takeIf { id -> id > 0 } ?: it.name.trim().lowercase() }
                            // Positive ids give id-based keys. Other entries are keyed by raw name
                            // plus index, which keeps them unique within this list.
                            items(actors.size, key = { i ->
                                val a = actors[i]; if (a.id > 0) "person_${a.id}" else "person_${a.name}_$i"
                            }) { idx ->
                                val p = actors[idx]
                                // pointerInput keyed on Unit keeps one gesture handler for the
                                // item's life. The tap reads query.value when it fires, so the
                                // query pushed to history is the current one.
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    modifier = Modifier.width(84.dp)
                                        .pointerInput(Unit) {
                                            // The query is pushed to history and the returned list
                                            // stored before onOpenActor runs with the person's id
                                            // and name, so the push completes before any
                                            // navigation.
                                            detectTapGestures(
                                                onTap = {
                                                    history.value = SearchHistoryRepository.push(appContext, query.value)
                                                    onOpenActor(p.id, p.name)
                                                }
                                            )
                                        }
                                ) {
                                    // The 64 dp circle keeps its dark fill as a placeholder
                                    // whenever the photo is null or empty.
                                    Box(
                                        Modifier.size(64.dp).clip(CircleShape)
                                            .background(Color(0xFF15151C)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        if (!p.photo.isNullOrEmpty()) {
                                            AsyncImage(
                                                model = p.photo,
                                                contentDescription = null,
                                                contentScale = ContentScale.Crop,
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    }
                                    // Names wrap to at most two centred lines within the fixed 84
                                    // dp column, so long names don't widen the strip.
                                    Text(
                                        p.name,
                                        color = textPrimary,
                                        style = MaterialTheme.typography.labelMedium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                } else {
                    // No actors strip: report zero height.
                    LaunchedEffect(Unit) { actorsHeightState.intValue = 0 }
                }
                // Movies & Series — magnetic overlay.
                //
                // Initial position: header block height + actors block height.
                // As the user scrolls the grid `layerLiftPx` grows and pulls
                // the overlay upward. The offset is clamped at 0 so the
                // overlay never rises above the top of the screen.
                //
                // We use `.zIndex(1f)` so the overlay paints OVER the actors
                // strip during the lift.
                if (hasTitlesLayer) {
                    // When there is no actors strip, the other branch resets actorsHeightState to
                    // 0 once on entering it, so an old strip height does not push the layer down.
                    // Worked example: header 400 px and actors 300 px with lift 0 put the layer at
                    // 700. A lift of 500 gives 200, which already covers the whole strip and part
                    // of the header. A lift of 900 gives -200, clamped to 0.
                    val layerOffset = (headerHeightState.intValue + actorsHeightState.intValue -
                        layerLiftPx.floatValue.roundToInt()).coerceAtLeast(0)
                    // The height is the root height converted with the passed density, so at
                    // offset 0 the layer covers the whole Box. The opaque palette background hides
                    // the actors strip and header beneath it as the layer rises.
                    Column(
                        Modifier.fillMaxWidth()
                            .height(with(density) { rootHeightState.intValue.toDp() })
                            .offset { IntOffset(0, layerOffset) }
                            .background(LocalPalette.current.background)
                            .zIndex(1f)
                    ) {
                        // The section title scrolls up with the layer because it sits inside the
                        // offset Column, not inside the grid.
                        Text(
                            "Movies & Series",
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
                        )
                        // weight(1f) gives the grid all the layer's height under the title.
                        // nestedScroll lets overlapConnection take part in the grid's scroll
                        // deltas before and after the grid consumes them.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(110.dp),
                            state = resultsGridState,
                            modifier = Modifier.weight(1f).nestedScroll(overlapConnection),
                            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 104.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // In this view hasResultsState is true, yet visibleResults may be
                            // empty. In that case a single button spanning the full row, using
                            // maxLineSpan, calls clearRefinements, and no tiles follow.
                            if (visibleResults.isEmpty()) {
                                item(
                                    span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }
                                ) {
                                    Button(onClick = clearRefinements,
                                        modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("Clear filters") }
                                }
                            }
                            // Keys append the index to the addon and meta id, so repeated results
                            // still get unique keys.
                            items(visibleResults.size,
                                key = { val r = visibleResults[it]; "${r.addonId}_${r.meta.id}_$it" }) { idx ->
                                val r = visibleResults[idx]
                                // The gesture handler is keyed on the query text, so it restarts
                                // whenever the query changes.
                                Column(Modifier.fillMaxWidth()
                                    .pointerInput(query.value) {
                                        // A tap pushes the current query into history, then opens
                                        // detail with addon id, type and meta id. A long press
                                        // only sets sheetTarget and records no history.
                                        detectTapGestures(
                                            onTap = {
                                                history.value = SearchHistoryRepository.push(appContext, query.value)
                                                onOpenDetail(r.addonId, r.meta.type, r.meta.id)
                                            },
                                            onLongPress = { sheetTarget.value = r },
                                        )
                                    }
                                ) {
                                    // Each tile is the poster followed by a name of at most two
                                    // lines, so tiles in a row can differ in height by one text
                                    // line.
                                    MetaPoster(r.meta, r.meta.type)
                                    Spacer(Modifier.height(4.dp))
                                    Text(r.meta.name, color = textPrimary, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
            // ── Add-to-List sheet ─────────────────────────────────────────
            sheetTarget.value?.let { metaTarget ->
                val parsedYear = metaTarget.meta.releaseInfo?.filter { it.isDigit() }?.take(4)?.toIntOrNull()
                // The year keeps the digits of releaseInfo and takes the first four. For example,
                // "2019–2022" gives digits "20192022", then "2019", so 2019. A null releaseInfo or
                // one without digits gives null. The dismiss callback resets sheetTarget to null,
                // which removes the sheet, because it is composed only while sheetTarget holds a
                // value.
                AddToListSheet(
                    listsRepository,
                    metaTarget.addonId,
                    metaTarget.meta.type,
                    metaTarget.meta.id,
                    metaTarget.meta.name,
                    metaTarget.meta.poster,
                    { sheetTarget.value = null },
                    repository,
                    parsedYear,
                    metaTarget.meta.imdbRating,
                )
            }
        }
    }

}
