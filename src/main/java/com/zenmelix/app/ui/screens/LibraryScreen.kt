/*
 * Composes the Library tab and drives its loading. Every loaded list lives in a MutableState
 * remembered per signature (the two token hashes plus the profile id), starting from
 * LibrarySnapshot when that is fresh and empty otherwise. One LaunchedEffect, keyed on the
 * signature and a refresh counter, runs the Trakt and Simkl content, coming-up and local-tab
 * loaders side by side, and only after all of them finish copies every state back into
 * LibrarySnapshot. The LazyColumn reads those states into fixed rows for Up Next, Coming up,
 * watchlist, lists and downloads, then a service picker whose selected tab is laid out as a grid
 * of poster rows. A long press sets sheetTarget, which opens AddToListSheet until it is dismissed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.CurrentProfile
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.components.SectionTitle
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The Library tab: Up Next and Coming up, the local watchlist, my lists, finished downloads and
 * the service tabs (Trakt, Simkl and the app's own lists and watched titles). What was loaded is
 * kept in [LibrarySnapshot], so coming back within five minutes shows it without loading again.
 */
@Composable
fun LibraryScreen(
    repository: StreamRepository,
    listsRepo: CustomListsRepository,
    onOpenItem: (addonId: String, type: String, metaId: String) -> Unit,
    onOpenList: (String) -> Unit,
    onOpenWatchlist: () -> Unit,
    onOpenLists: () -> Unit,
    onOpenDownloads: () -> Unit,
    onPlayDownloadedFile: (path: String, title: String) -> Unit,
    onOpenIntegrations: () -> Unit,
) {
    val settings = repository.settings
    val palette = LocalPalette.current
    // A service counts as linked when its stored token is non-blank; whether the token still works
    // is only checked inside the effect.
    val traktLinked = !settings.traktAccessToken.isNullOrBlank()
    val simklLinked = !settings.simklToken.isNullOrBlank()
    // A change of linked accounts or profile makes the snapshot stale.
    val signature = "${settings.traktAccessToken.orEmpty().hashCode()}|${settings.simklToken.orEmpty().hashCode()}|${CurrentProfile.id}"
    // Remembered per signature, so freshness is judged once when the screen enters or the accounts
    // change, not again on each recomposition.
    val fresh = remember(signature) { LibrarySnapshot.isFresh(signature, System.currentTimeMillis()) }
    // Every state below starts from the snapshot only when it is fresh; otherwise it starts empty
    // and waits for the effect.
    fun <T> fromSnapshot(value: T, empty: T): T = if (fresh) value else empty

    // Keying each state on the signature rebuilds it when an account or the profile changes, so
    // one account's titles are never shown under another.
    val upNext = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.upNext, emptyList())) }
    val comingUp = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.comingUp, emptyList())) }
    val traktWatchlist = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.traktWatchlist, emptyList())) }
    val simklWatchlist = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.simklWatchlist, emptyList())) }
    val simklSections = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.simklSections, emptyList())) }
    val simklCustomListSections = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.simklCustomListSections, emptyList())) }
    val traktListSections = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.traktListSections, emptyList())) }
    val traktHistory = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.traktHistory, emptyList())) }
    val plavioListTabs = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.plavioListTabs, emptyList())) }
    val plavioWatched = remember(signature) { mutableStateOf(fromSnapshot(LibrarySnapshot.plavioWatched, emptyList())) }
    // Not keyed on the signature: the chosen service survives account changes and is read back
    // from the snapshot, while the tab index restarts at 0 each time the screen is entered.
    val selectedService = remember { mutableStateOf(LibrarySnapshot.selectedService) }
    val tabIndex = remember { mutableStateOf(0) }
    // True before the effect has run when nothing fresh is shown, so the progress bar appears from
    // the first frame.
    val loading = remember(signature) { mutableStateOf(!fresh) }
    // Part of the effect's key; any increase reruns the load, and a non-zero value also skips the
    // freshness shortcut.
    val refreshTick = remember { mutableIntStateOf(0) }
    val sheetTarget = remember { mutableStateOf<MetaPreview?>(null) }
    // Empty for titles from services, Up Next and the tabs; a watchlist long press fills it with
    // that item's addon id before the sheet opens.
    val sheetAddonId = remember { mutableStateOf("") }

    val watchlist by repository.watchlist.collectAsState(initial = emptyList())
    val myLists = listsRepo.lists.collectAsState(initial = emptyList())
    // remember keeps one Flow per repository, so recomposition does not create a new query and
    // restart its collection.
    val downloads by remember(repository) { repository.db.downloadDao().observeAll() }.collectAsState(initial = emptyList<DownloadItem>())
    // Grouping reruns only when the observed downloads list changes.
    val groups = remember(downloads) { downloadGroups(downloads) }

    // A new signature or refresh tick cancels any load still running and starts a new one.
    LaunchedEffect(signature, refreshTick.intValue) {
        // The first run after a fresh snapshot shows it as it is; a refresh always loads.
        if (refreshTick.intValue == 0 && LibrarySnapshot.isFresh(signature, System.currentTimeMillis())) {
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        // Both tokens are fetched before any loader starts; an unlinked service or a failed fetch
        // yields null instead of ending the effect.
        val traktToken = if (traktLinked) runCatching { TraktManager(settings).validAccessToken() }.getOrNull() else null
        val simklToken = if (simklLinked) runCatching { SimklManager(settings).validAccessToken() }.getOrNull() else null
        // coroutineScope returns only when all three launches and everything they start have
        // finished, including the late poster look-ups of the local tabs.
        coroutineScope {
            launch {
                // The inner scope is passed on as effectScope, so work loadLibraryContent starts
                // there is awaited before this launch completes.
                coroutineScope {
                    loadLibraryContent(
                        effectScope = this,
                        traktToken = traktToken,
                        traktApi = TraktApi(),
                        traktWatchlist = traktWatchlist,
                        repository = repository,
                        simklToken = simklToken,
                        simklApi = SimklApi(),
                        simklWatchlist = simklWatchlist,
                        simklSections = simklSections,
                        simklCustomListSections = simklCustomListSections,
                        traktListSections = traktListSections,
                        traktHistory = traktHistory,
                        upNext = upNext,
                    )
                }
            }
            // Coming up and the local tabs load alongside the service content rather than after
            // it.
            launch { loadComingUp(repository, comingUp) }
            launch { loadPlavioTabs(repository, listsRepo, plavioListTabs, plavioWatched) }
        }
        // Reached only when every loader has finished; a run cancelled by a refresh or a signature
        // change writes nothing here.
        LibrarySnapshot.loadedAtMs = System.currentTimeMillis()
        // The signature is stored with the load time, and both are passed again to isFresh when
        // the screen is next entered.
        LibrarySnapshot.signature = signature
        LibrarySnapshot.upNext = upNext.value
        LibrarySnapshot.comingUp = comingUp.value
        LibrarySnapshot.traktWatchlist = traktWatchlist.value
        LibrarySnapshot.simklWatchlist = simklWatchlist.value
        LibrarySnapshot.simklSections = simklSections.value
        LibrarySnapshot.simklCustomListSections = simklCustomListSections.value
        LibrarySnapshot.traktListSections = traktListSections.value
        LibrarySnapshot.traktHistory = traktHistory.value
        LibrarySnapshot.plavioListTabs = plavioListTabs.value
        LibrarySnapshot.plavioWatched = plavioWatched.value
        loading.value = false
    }

    // The service tabs: each service with its labelled sections, leaving out empty sections and
    // services with nothing to show.
    val services = buildList {
        // Trakt's tabs run Watchlist, then its lists, then History.
        if (traktLinked) add("Trakt" to (listOf("Watchlist" to traktWatchlist.value) + traktListSections.value + ("History" to traktHistory.value)))
        // Simkl status keys become display labels through SimklApi.Statuses.label; custom lists
        // follow the statuses.
        if (simklLinked) add(
            "Simkl" to (listOf("Plan to watch" to simklWatchlist.value) +
                simklSections.value.map { (status, items) -> SimklApi.Statuses.label(status) to items } +
                simklCustomListSections.value),
        )
        // The local service is always added; it drops out below only when its lists and watched
        // titles are all empty.
        add("Plavio" to (plavioListTabs.value.map { it.second to it.third } + ("Watched" to plavioWatched.value)))
    }.map { (service, tabs) -> service to tabs.filter { it.second.isNotEmpty() } }.filter { it.second.isNotEmpty() }
    // If the chosen service is gone, for example unlinked or left empty, the first one shows;
    // selectedService is kept, so it returns once that service has content again.
    val service = services.firstOrNull { it.first == selectedService.value } ?: services.firstOrNull()
    val tabs = service?.second.orEmpty()
    // An index left over from a longer tab list falls back to the first tab instead of showing
    // nothing.
    val tab = tabs.getOrNull(getServiceTabIndex(tabIndex)) ?: tabs.firstOrNull()
    // The 32 dp taken off is the 16 dp horizontal padding on each side of the grid rows.
    val columns = adaptiveColumnCount(LocalConfiguration.current.screenWidthDp - 32)

    val openPreview: (String, String, String) -> Unit = onOpenItem
    // Service titles carry no addon id, so the id is cleared before the sheet opens.
    val longPressPreview: (MetaPreview) -> Unit = { sheetAddonId.value = ""; sheetTarget.value = it }
    // Used only after loading ends, so the empty message never flashes while data is still coming
    // in.
    val nothingShown = upNext.value.isEmpty() && comingUp.value.isEmpty() && watchlist.isEmpty() &&
        myLists.value.isEmpty() && groups.isEmpty() && services.isEmpty()

    GlowBackground {
        // The bottom padding keeps the last row clear of whatever overlays the screen bottom.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 104.dp),
        ) {
            item("header") {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Library",
                        style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Black),
                        color = textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    // Increasing the tick reruns the effect, and a non-zero tick skips the
                    // fresh-snapshot shortcut, so a refresh always loads.
                    IconButton(onClick = { refreshTick.intValue++ }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = textSecondary)
                    }
                }
                if (loading.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(2.dp),
                        color = palette.accent,
                    )
                }
            }
            // The prompt to connect shows only when neither Trakt nor Simkl is linked.
            if (!traktLinked && !simklLinked) {
                item("connect") { LibraryScreenConnectItem(onConnect = onOpenIntegrations) }
            }
            if (upNext.value.isNotEmpty()) {
                item("upNext") {
                    SectionTitle("Up Next", "Continue the shows you're watching")
                    val cards = upNext.value
                    val content = LibraryUpNextItem(cards, openPreview, sheetTarget)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The index is part of the key, so two cards with the same provider and
                        // key still get distinct keys; LazyRow throws on duplicate keys.
                        items(cards.size, key = { "${cards[it].provider}|${cards[it].key}|$it" }) { index -> content(this, index) }
                    }
                }
            }
            if (comingUp.value.isNotEmpty()) {
                item("comingUp") {
                    SectionTitle("Coming up", "New episodes of shows you follow")
                    val entries = comingUp.value
                    val content = LibraryComingUpItem(entries, openPreview)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys are built from series, season and episode, so the entries must not
                        // repeat one episode of one series.
                        items(entries.size, key = { "${entries[it].metaId}|${entries[it].season}|${entries[it].episode}" }) { index ->
                            content(this, index)
                        }
                    }
                }
            }
            if (watchlist.isNotEmpty()) {
                // WatchlistHeader returns a content lambda, which is run here with this item's
                // scope.
                item("watchlistHeader") { WatchlistHeader(palette, onOpenWatchlist)(this) }
                item("watchlistRow") {
                    LazyRow(
                        modifier = Modifier.padding(top = 8.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The row shows only the 20 most recently added watchlist titles, newest
                        // first, keyed by each item's key.
                        items(watchlist.sortedByDescending { it.addedAt }.take(20), key = { it.key }) { item ->
                            PosterCard(
                                item = MetaPreview(item.metaId, item.type, item.name, item.poster, logo = item.logo),
                                onClick = WatchlistItemDetailClick(onOpenItem, item),
                                onLongClick = {
                                    sheetAddonId.value = item.addonId
                                    sheetTarget.value = MetaPreview(item.metaId, item.type, item.name, item.poster)
                                },
                            )
                        }
                    }
                }
            }
            // The lists header shows even with no lists, so there is always a way to create one.
            item("listsHeader") { LibraryScreenListsHeader(palette, onOpenLists) }
            if (myLists.value.isNotEmpty()) {
                item("listsRow") { LibraryMyListsRow(myLists, listsRepo, onOpenList)(this) }
            } else {
                // The hint text itself opens the lists screen.
                item("listsEmpty") {
                    Text(
                        "Group titles your way — create a list.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.clickable(onClick = onOpenLists).padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
            // Downloads show only when at least one finished download exists.
            if (groups.isNotEmpty()) {
                item("downloadsHeader") {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Downloads", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        Text("See all", color = palette.accent, style = MaterialTheme.typography.labelLarge, modifier = Modifier.clickable { onOpenDownloads() })
                    }
                }
                // The row receives both the play callback, for single downloads, and the downloads
                // screen opener, for groups.
                item("downloadsRow") { DownloadGroupsRowItem(groups, onPlayDownloadedFile, onOpenDownloads) }
            }
            if (service != null) {
                item("services") {
                    Spacer(Modifier.height(14.dp))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Picking a service stores it in the snapshot for the next visit and
                        // resets the tab index, since the old index may not exist in the new
                        // service.
                        services.forEach { (name, _) ->
                            SimklFilterChip(name, name == service.first) {
                                selectedService.value = name
                                LibrarySnapshot.selectedService = name
                                setServiceTabIndex(tabIndex, 0)
                            }
                        }
                    }
                    val labels = tabs.map { it.first }
                    val chip = ServiceTabChipItem(labels, tabs, tabIndex)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys pair the service name with the index, so switching services does
                        // not reuse the previous service's chip slots.
                        items(labels.size, key = { "${service.first}|$it" }) { index -> chip(this, index) }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Each row is its own LazyColumn item, so only visible rows compose; 7 titles with
                // 3 columns give rows of 3, 3 and 1.
                val cells = tab?.second.orEmpty()
                // Row keys include service, tab label and row number, so switching tabs starts a
                // fresh set of rows.
                cells.chunked(columns).forEachIndexed { rowIndex, rowItems ->
                    item("svc|${service.first}|${tab?.first}|$rowIndex") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            rowItems.forEach { meta ->
                                PosterCard(
                                    item = meta,
                                    onClick = ServiceTabOpenAction(openPreview, meta),
                                    onLongClick = ServiceTabLongPressAction(longPressPreview, meta),
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Keeps the last row's cards at the same width as the full rows.
                            repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // Shown only once loading has ended and every section, service tabs included, is
            // empty.
            if (nothingShown && !loading.value) {
                item("empty") { EmptyLibraryMessage(traktLinked, simklLinked)(this) }
            }
        }
    }

    // The sheet stays open while sheetTarget holds a title; dismissing it clears sheetTarget.
    sheetTarget.value?.let { meta ->
        AddToListSheet(
            listsRepo,
            sheetAddonId.value,
            meta.type,
            meta.id,
            meta.name,
            meta.poster,
            { sheetTarget.value = null },
            repository,
        )
    }
}
