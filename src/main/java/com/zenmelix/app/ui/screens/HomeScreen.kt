package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.tv.rememberIsTv
import kotlinx.coroutines.launch

/**
 * Home: the hero carousel, Continue Watching and one row per Home catalog of the Home provider
 * addon. Rows come from the catalog cache first and are fetched again when it is stale
 * ([HomeViewModel]); a changed catalog choice (picker, addon settings) fetches them again.
 * Long-pressing a poster opens the add-to-list sheet; removing a Continue Watching card asks
 * first.
 */
@Composable
fun HomeScreen(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    onDetail: (addonId: String, type: String, metaId: String) -> Unit,
    onResumeRequest: () -> Unit,
    onOpenAddons: () -> Unit,
    onOpenWatchlist: () -> Unit,
    onOpenLists: () -> Unit,
    onOpenCatalog: (CatalogRow) -> Unit,
    onOpenLiveTv: () -> Unit,
) {
    val vm: HomeViewModel = viewModel { HomeViewModel(repository) }
    val isTv = rememberIsTv()
    val statusBarPx = WindowInsets.statusBars.getTop(LocalDensity.current)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val watching = repository.continueWatching.collectAsState(initial = emptyList())
    // Saveable, so TV focus jumps to the hero once per visit of Home, not on every recomposition.
    val heroFocusDone = rememberSaveable { mutableStateOf(false) }
    val heroFocus = remember { FocusRequester() }
    val cwRemoveTarget = remember { mutableStateOf<PlaybackState?>(null) }
    val addToListTarget = remember { mutableStateOf<Pair<String, MetaPreview>?>(null) }

    // The picker's reload requests and the addons' Home switch both change which rows belong on
    // Home. Entering Home paints from the cache; a change seen while Home is shown fetches again,
    // since a newly ticked catalog may not be cached yet.
    val catalogReload by HomeCatalogSignal.requests.collectAsState()
    val visibility by repository.catalogVisibility.collectAsState()
    var shownFor by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    LaunchedEffect(catalogReload, visibility) {
        val now = catalogReload to visibility
        vm.load(forceRefresh = shownFor != null && shownFor != now)
        shownFor = now
    }

    GlowBackground {
        HomeScreenBoxContent(
            vm = vm,
            repository = repository,
            onGoToAddons = onOpenAddons,
            isTv = isTv,
            statusBarPx = statusBarPx,
            onOpenDetail = onDetail,
            scope = scope,
            heroContext = context,
            onResumePlayback = onResumeRequest,
            onGoToLive = onOpenLiveTv,
            watching = watching,
            onOpenCatalog = onOpenCatalog,
            heroFocusDone = heroFocusDone,
            heroFocus = heroFocus,
            cwRemoveTarget = cwRemoveTarget,
            addToListTarget = addToListTarget,
        )

        // A thin bar while cached rows are shown and fresh ones are on their way.
        if ((vm.uiState as? HomeUiState.Content)?.refreshing == true) {
            LinearProgressIndicator(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().height(2.dp),
                color = LocalPalette.current.accent,
                trackColor = Color.Transparent,
            )
        }

        Row(
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 8.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GlassIconButton(icon = Icons.Filled.Bookmark, contentDescription = "Watchlist", onClick = onOpenWatchlist)
            GlassIconButton(icon = Icons.AutoMirrored.Filled.List, contentDescription = "Lists", onClick = onOpenLists)
        }
    }

    cwRemoveTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { cwRemoveTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    cwRemoveTarget.value = null
                    scope.launch { repository.removeContinueWatchingItem(target) }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { cwRemoveTarget.value = null }) { Text("Cancel") } },
            title = { Text("Remove from Continue Watching?") },
            text = { Text(target.seriesName?.takeIf { it.isNotBlank() } ?: target.title) },
        )
    }

    addToListTarget.value?.let { (addonId, meta) ->
        AddToListSheet(
            listsRepository,
            addonId,
            meta.type,
            meta.id,
            meta.name,
            meta.poster,
            { addToListTarget.value = null },
            repository,
            meta.releaseInfo?.filter { it.isDigit() }?.take(4)?.toIntOrNull(),
            meta.imdbRating,
        )
    }
}
