/*
 * Renders the home screen body from the view model's state: a loading skeleton, an error with
 * retry, an empty state when no add-ons supply rows, or a lazily built feed. The feed has an
 * optional hero carousel, an optional continue-watching strip and one row per catalog. Several
 * behaviours share the feed's list state. External scroll-to-top signals animate it back to item
 * 0, and TV focus jumps once to the hero. A nested-scroll connection turns over-pulls at the top
 * of the list into a hero stretch value, which is passed to the carousel and animated back to zero
 * after a fling.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.ui.components.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Content of HomeScreen's GlowBackground: loading skeleton, error, empty state or the home feed.
@Composable
internal fun BoxScope.HomeScreenBoxContent(
    vm: HomeViewModel,
    repository: StreamRepository,
    onGoToAddons: () -> Unit,
    isTv: Boolean,
    statusBarPx: Int,
    onOpenDetail: (String, String, String) -> Unit,
    scope: CoroutineScope,
    heroContext: Context,
    onResumePlayback: () -> Unit,
    onGoToLive: () -> Unit,
    watching: State<List<PlaybackState>>,
    onOpenCatalog: (CatalogRow) -> Unit,
    heroFocusDone: MutableState<Boolean>,
    heroFocus: FocusRequester,
    cwRemoveTarget: MutableState<PlaybackState?>,
    addToListTarget: MutableState<Pair<String, MetaPreview>?>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The error and empty branches both retry through vm.load(), and the view model decides
        // which branch shows next.
        when (val s = vm.uiState) {
            is HomeUiState.Loading -> HomeLoadingSkeleton()
            is HomeUiState.Error -> ErrorState(s.message, onRetry = { vm.load() })
            is HomeUiState.Empty -> NoAddonsEmptyState(repository, onGoToAddons, onRetry = { vm.load() })
            is HomeUiState.Content -> {
            // Keyed on the rows list, so the featured titles are recomputed only when a new rows
            // instance arrives, not on every recomposition.
            val featured = remember(s.rows) { featuredTitles(s.rows) }
            val listState = rememberLazyListState()

            // Scroll-to-top requests already handled by this screen; survives recreation.
            var handledScrollRequest by rememberSaveable { mutableStateOf(HomeScrollSignal.requests.value) }
            // handledScrollRequest starts at the signal's current value, so a request that already
            // exists when the feed appears does not trigger a scroll; only a later change does.
            val scrollRequest by HomeScrollSignal.requests.collectAsState()
            LaunchedEffect(scrollRequest) {
                // Because the handled value is saved, recreation restores it and does not replay
                // an old request as a fresh scroll.
                if (scrollRequest != handledScrollRequest) {
                    handledScrollRequest = scrollRequest
                    listState.animateScrollToItem(0)
                }
            }

            // On TV, move focus to the hero carousel once it has titles.
            LaunchedEffect(isTv, featured.size) {
                if (isTv && featured.isNotEmpty() && !heroFocusDone.value) {
                    // The flag is set before asking for focus, so if requestFocus throws and
                    // runCatching swallows it, focus is not retried while the caller keeps the
                    // flag true.
                    heroFocusDone.value = true
                    runCatching { heroFocus.requestFocus() }
                }
            }

            // Current hero stretch in pixels, from 0 up to parallaxCapPx; it grows only in
            // onPostScroll and shrinks in onPreScroll or through the snap-back animation.
            var heroParallax by remember { mutableFloatStateOf(0f) }
            val heroScope = rememberCoroutineScope()
            // Holds the running snap-back animation so any new drag can cancel it before changing
            // heroParallax directly.
            var heroSnapJob by remember { mutableStateOf<Job?>(null) }
            val density = LocalDensity.current
            val screenDp = LocalConfiguration.current.screenHeightDp
            val parallaxCapPx = remember(density, screenDp) {
                with(density) {
                    // Example at density 2 with an 800dp screen: 440dp becomes 880px, plus 80px
                    // gives 960px, and 22% of that caps the stretch at 211.2px.
                    val infoLiftPx = (screenDp * 0.55f).dp.toPx() + 40.dp.toPx()
                    infoLiftPx * 0.22f
                }
            }
            // Stretches the hero when the list is pulled down at the top and springs it back afterwards.
            val heroStretchConnection = remember {
                object : NestedScrollConnection {
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        // Handles upward drags while the hero is stretched, so the stretch
                        // collapses before the list itself scrolls.
                        if (isTv || heroParallax <= 0f || available.y >= 0f) return Offset.Zero
                        heroSnapJob?.cancel()
                        // Example: with a stretch of 50px and 80px of upward scroll available,
                        // used is -50, the stretch becomes 0 and the remaining -30px passes on to
                        // the list.
                        val used = available.y.coerceAtLeast(-heroParallax)
                        heroParallax += used
                        return Offset(0f, used)
                    }

                    override fun onPostScroll(
                        consumed: Offset,
                        available: Offset,
                        source: NestedScrollSource,
                    ): Offset {
                        // Only downward scroll the list could not consume, and only while the
                        // first item is visible, meaning the list is pulled past its top.
                        if (isTv || available.y <= 0f || listState.firstVisibleItemIndex != 0) return Offset.Zero
                        heroSnapJob?.cancel()
                        // Example: with a stretch of 200px, a cap of 211.2px and 30px available,
                        // next is 211.2, so only 11.2px is consumed and the rest is left to the
                        // parent.
                        val next = (heroParallax + available.y).coerceAtMost(parallaxCapPx)
                        val used = next - heroParallax
                        heroParallax = next
                        return Offset(0f, used)
                    }

                    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                        // Returning Velocity.Zero leaves the fling velocity unconsumed; the
                        // stretch always springs back to 0 with the default animation spec.
                        if (heroParallax > 0f) {
                            heroSnapJob?.cancel()
                            heroSnapJob = heroScope.launch {
                                animate(heroParallax, 0f) { value, _ -> heroParallax = value }
                            }
                        }
                        return Velocity.Zero
                    }
                }
            }

            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(heroStretchConnection)
                    // Extend the list under the status bar.
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            constraints.copy(
                                minHeight = constraints.maxHeight + statusBarPx,
                                maxHeight = constraints.maxHeight + statusBarPx,
                            )
                        )
                        // Example: with a maximum height of 2000px and a 80px status bar, the list
                        // is measured at 2080px, reports 2000px and is placed 80px up, so its top
                        // draws behind the status bar.
                        layout(placeable.width, placeable.height - statusBarPx) {
                            placeable.place(0, -statusBarPx)
                        }
                    },
                contentPadding = PaddingValues(bottom = 104.dp),
            ) {
                // The hero item receives heroParallax as heroOverscrollPx and the same cap, so the
                // carousel can draw the stretch produced by the connection above.
                if (featured.isNotEmpty()) {
                    item(key = "hero_carousel") {
                        HeroCarouselContent(
                            listState = listState,
                            parallaxCapPx = parallaxCapPx,
                            heroOverscrollPx = heroParallax,
                            featured = featured,
                            onOpenDetail = onOpenDetail,
                            heroFocus = heroFocus,
                            scope = scope,
                            repository = repository,
                            heroContext = heroContext,
                            onResumePlayback = onResumePlayback,
                            onGoToLive = onGoToLive,
                        )
                    }
                }
                // Reading watching.value here makes the list content recompose when the
                // continue-watching list becomes empty or non-empty.
                if (watching.value.isNotEmpty()) {
                    item(key = "continue_watching") {
                        ContinueWatchingContent(
                            watching = watching,
                            repository = repository,
                            scope = scope,
                            onOpenDetail = onOpenDetail,
                            onResumePlayback = onResumePlayback,
                            cwRemoveTarget = cwRemoveTarget,
                        )
                    }
                }
                // Each key joins addonId, type and catalogId, and the list requires keys to be
                // unique, so two rows with the same three values would break the LazyColumn.
                s.rows.forEach { row ->
                    item(key = "${row.addonId}|${row.type}|${row.catalogId}") {
                        // Catalog rows only request the add-to-list dialog by writing
                        // addToListTarget; whoever owns that state shows the dialog.
                        CatalogRowContent(
                            row = row,
                            onOpenCatalog = onOpenCatalog,
                            onOpenDetail = onOpenDetail,
                            addToListTarget = addToListTarget,
                        )
                    }
                }
            }
            }
        }
    }
}
