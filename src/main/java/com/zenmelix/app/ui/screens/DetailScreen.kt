/*
 * Shows one title's page and turns the user's choices into playback. `DetailScreen` gets a view
 * model keyed by addon, type and id, loads the title once, and ties the stream fetch to the page's
 * lifecycle. It also watches the view model's play and no-stream ticks, and draws the loading,
 * error or loaded page with the source pickers, list sheets and download dialog on top.
 * `DetailContent` and `DetailHero` lay out the loaded page from the same view model and the
 * `MutableState` flags handed down. Every play goes through `detailPlaybackRequest`, which stores
 * the request in `repository.pendingPlayback` before `onPlay` runs, so the player finds it there.
 */
package com.zenmelix.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmelix.app.data.BrowsingPrivacy
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.SearchSupport
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.Video
import com.zenmelix.app.data.streamQualityLabel
import com.zenmelix.app.ui.components.AddToListSheet
import com.zenmelix.app.ui.components.DownloadConfirmDialog
import com.zenmelix.app.ui.components.ErrorState
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.OrbitDots
import com.zenmelix.app.ui.components.PrefetchingRemoteImage
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.StreamCountCapsule
import com.zenmelix.app.ui.components.accentStarText
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.rememberIsTv
import kotlinx.coroutines.CoroutineScope

/**
 * The title page: hero, summary and actions, seasons and episodes, cast, trailers and "more like
 * this" rows, with the quick source picker, the full-page source list, the add-to-list sheet and
 * the download dialog over it. [addonId] may be blank (title links, notifications): every meta
 * addon is then asked for the title.
 */
@Composable
fun DetailScreen(
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    addonId: String,
    mediaType: String,
    mediaId: String,
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onTrailer: (PlaybackRequest) -> Unit,
    onActor: (Int, String) -> Unit,
    onRelated: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isTvDetail = rememberIsTv()
    // The key holds the route's three values, so each title gets its own view model, while
    // returning to the same route gets the one already held by the owner's store.
    val vm: DetailViewModel = viewModel(key = "detail|$addonId|$mediaType|$mediaId") { DetailViewModel(repository) }
    // This is set during composition, so it is in place before the load effect below runs.
    vm.isTv = isTvDetail

    // Loaded once per view model: coming back from the player keeps the page as it was.
    LaunchedEffect(vm) {
        if (vm.metaState !is MetaUiState.Content) {
            // A blank addonId passes null instead of a URL; a non-blank one is turned into its
            // addon's URL by the repository.
            vm.load(addonId.takeIf { it.isNotBlank() }?.let { repository.urlForAddon(it) }, mediaType, mediaId)
        }
    }
    // A covered page stops its stream fetch and takes it up again when shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the view model: if either changes, the old observer is removed before
    // a new one is added.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> vm.onScreenCovered()
                Lifecycle.Event.ON_START -> vm.onScreenResumed()
                else -> Unit
            }
        }
        // A lifecycle that has already started sends the new observer the events up to its current
        // state, so `onScreenResumed` also runs right after this call.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // These flags use plain `remember`, so they reset whenever this composition is rebuilt; only
    // the tick counters below are saveable.
    val showAddToList = remember { mutableStateOf(false) }
    val fullPageSourceOpen = remember { mutableStateOf(false) }
    var showSourcePicker by remember { mutableStateOf(false) }
    // While this is non-null the download dialog is shown for that stream; dismissing the dialog
    // sets it back to null.
    var downloadTarget by remember { mutableStateOf<StreamItem?>(null) }
    // The related rows set this when a related title's add-to-list sheet is wanted; it is passed
    // down to `DetailContent`.
    val relatedSheetTarget = remember { mutableStateOf<MetaPreview?>(null) }
    // Shared between the actions item, which owns the play button, and the TV focus effect in
    // `DetailContent`.
    val playButtonFocus = remember { FocusRequester() }
    var addonLogos by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Fetched once for this composition; a failure leaves an empty map, so the pickers get no
    // addon logos.
    LaunchedEffect(Unit) { addonLogos = runCatching { repository.addonLogosByName() }.getOrDefault(emptyMap()) }

    val meta = (vm.metaState as? MetaUiState.Content)?.meta
    val streamsState = vm.streamsState
    val content = streamsState as? StreamsUiState.Content

    // Stages the request for [stream] (null: the player picks from the loaded streams) and plays it.
    fun play(stream: StreamItem?, subtitles: List<Subtitle>) {
        // Meta and streams are read from the view model when play is called, not from this
        // composition's locals, because effects and callbacks may run it later; with no loaded
        // title nothing is staged and onPlay is not called.
        val m = (vm.metaState as? MetaUiState.Content)?.meta ?: return
        val loaded = (vm.streamsState as? StreamsUiState.Content)?.streams.orEmpty()
        // The request must be stored before onPlay, since the player picks up the pending request.
        repository.pendingPlayback = detailPlaybackRequest(m, vm.selectedVideo, vm.currentStreamVideoId, stream, loaded, subtitles)
        // Both pickers are closed so that no overlay is still open when the user comes back from
        // the player.
        showSourcePicker = false
        fullPageSourceOpen.value = false
        onPlay()
    }
    // Subtitles are read at the moment of the tap, so any that arrived after the picker opened are
    // included.
    val onPick: (StreamItem) -> Unit = { stream -> play(stream, (vm.streamsState as? StreamsUiState.Content)?.subtitles.orEmpty()) }
    val onDownload: (StreamItem) -> Unit = { stream -> downloadTarget = stream }

    // The view model's hand-offs: a picked stream plays at once; a pending play lets the player
    // pick under autoplay and otherwise opens the source picker; "no stream" is said in a toast.
    // The ticks already handled are saved, so coming back to the page does not replay them.
    val autoPlay = vm.autoPlayEvent
    // Runs whenever the event object changes; a non-null result of `consumeAutoPlay` is played
    // with its own subtitles.
    LaunchedEffect(autoPlay) {
        if (autoPlay != null) vm.consumeAutoPlay()?.let { play(it.stream, it.subtitles) }
    }
    // Example: the view model's tick is 3 and the saved value is 2, so the play is handled and 3
    // is saved; a later recomposition or return to the page with tick 3 does nothing.
    var handledPlayTick by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(vm.pendingPlayTick) {
        if (vm.pendingPlayTick > handledPlayTick) {
            handledPlayTick = vm.pendingPlayTick
            // With autoplay on, a null stream leaves the URL blank so the player chooses from the
            // loaded streams; otherwise the quick picker opens.
            if (repository.settings.streamAutoplay) play(null, content?.subtitles.orEmpty()) else showSourcePicker = true
        }
    }
    // Same tick scheme as above, so a toast already shown is not shown again after recreation.
    var handledNoStreamTick by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(vm.noStreamTick) {
        if (vm.noStreamTick > handledNoStreamTick) {
            handledNoStreamTick = vm.noStreamTick
            Toast.makeText(context, "No stream available for this title", Toast.LENGTH_SHORT).show()
        }
    }

    Box(Modifier.fillMaxSize().background(LocalPalette.current.background)) {
        // The view model's meta state decides whether the page shows the spinner, an error with
        // retry, or the loaded content.
        when (val state = vm.metaState) {
            MetaUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                OrbitDots(Modifier.size(42.dp))
            }
            is MetaUiState.Error -> ErrorState(
                message = state.message,
                onRetry = { vm.retryLoad(repository, addonId, mediaType, mediaId) },
            )
            is MetaUiState.Content -> DetailContent(
                meta = state.meta,
                vm = vm,
                repository = repository,
                addonId = addonId,
                isTvDetail = isTvDetail,
                scope = scope,
                playButtonFocus = playButtonFocus,
                showAddToList = showAddToList,
                fullPageSourceOpen = fullPageSourceOpen,
                relatedSheetTarget = relatedSheetTarget,
                onBack = onBack,
                onTrailer = onTrailer,
                onActor = onActor,
                onRelated = onRelated,
            )
        }
        // Shown only while there is no loaded title, because the hero draws its own back button
        // once the title is loaded.
        if (meta == null) {
            GlassIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                onClick = onBack,
                modifier = Modifier.statusBarsPadding().padding(12.dp),
            )
        }
        // Always composed and shown only through `visible`; Idle counts as loading, so a picker
        // opened before the fetch starts shows progress rather than an empty list.
        SourcePickerOverlay(
            visible = showSourcePicker,
            streams = content?.streams.orEmpty(),
            loading = streamsState is StreamsUiState.Loading || streamsState is StreamsUiState.Idle,
            error = (streamsState as? StreamsUiState.Error)?.message,
            onDismiss = { showSourcePicker = false },
            onRetry = { vm.retryStreams() },
            onPick = onPick,
            onDownload = onDownload,
            settings = repository.settings,
            addonLogos = addonLogos,
            loadingMore = content?.loadingMore == true,
        )
        // Needs the loaded title, since the full-page list takes the detail itself.
        if (fullPageSourceOpen.value && meta != null) {
            FullPageSourcePicker(
                detail = meta,
                streams = content?.streams.orEmpty(),
                loading = streamsState is StreamsUiState.Loading || streamsState is StreamsUiState.Idle,
                error = (streamsState as? StreamsUiState.Error)?.message,
                onDismiss = { fullPageSourceOpen.value = false },
                onRetry = { vm.retryStreams() },
                onPick = onPick,
                onDownload = onDownload,
                isTv = isTvDetail,
                settings = repository.settings,
                addonLogos = addonLogos,
                loadingMore = content?.loadingMore == true,
            )
        }
    }

    // The add-to-list sheet for the page's own title, with a year taken from its release info.
    if (meta != null && showAddToList.value) {
        AddToListSheet(
            listsRepository = listsRepository,
            addonId = addonId,
            type = meta.type,
            metaId = meta.id,
            name = meta.name,
            poster = meta.poster,
            onDismiss = { showAddToList.value = false },
            repository = repository,
            year = SearchSupport.yearOf(meta.releaseInfo),
            rating = meta.imdbRating,
        )
    }
    val related = relatedSheetTarget.value
    // The sheet for a related title; a related entry with a blank type takes the page's type.
    if (meta != null && related != null) {
        AddToListSheet(
            listsRepository = listsRepository,
            addonId = addonId,
            type = related.type.ifBlank { meta.type },
            metaId = related.id,
            name = related.name,
            poster = related.poster,
            onDismiss = { relatedSheetTarget.value = null },
            repository = repository,
            year = SearchSupport.yearOf(related.releaseInfo),
            rating = related.imdbRating,
        )
    }
    val toDownload = downloadTarget
    if (meta != null && toDownload != null) {
        // `video` is kept only for series, so a movie's dialog title is just its name, while an
        // episode gives, for example, "Name S2E5".
        val video = vm.selectedVideo.takeIf { meta.type == "series" }
        DownloadConfirmDialog(
            stream = toDownload,
            title = if (video != null) "${meta.name} S${video.season}E${video.episode}" else meta.name,
            posterUrl = meta.poster,
            onDismiss = { downloadTarget = null },
            onStarted = { Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show() },
            type = meta.type,
            imdbId = imdbIdOf(meta),
            bundledSubtitles = content?.subtitles.orEmpty(),
            repository = repository,
        )
    }
}

/** The page body once the title has loaded: one lazy column, hero first. */
@Composable
private fun DetailContent(
    meta: MetaDetail,
    vm: DetailViewModel,
    repository: StreamRepository,
    addonId: String,
    isTvDetail: Boolean,
    scope: CoroutineScope,
    playButtonFocus: FocusRequester,
    showAddToList: MutableState<Boolean>,
    fullPageSourceOpen: MutableState<Boolean>,
    relatedSheetTarget: MutableState<MetaPreview?>,
    onBack: () -> Unit,
    onTrailer: (PlaybackRequest) -> Unit,
    onActor: (Int, String) -> Unit,
    onRelated: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Landscape exactly when the width in dp is greater than the height.
    val isWide = configuration.screenWidthDp > configuration.screenHeightDp
    // Examples: a portrait height of 800dp gives 400; a landscape height of 400dp gives 248,
    // raised to 260; a portrait height of 1200dp gives 600, lowered to 520.
    val heroHeight = (configuration.screenHeightDp * if (isWide) 0.62f else 0.5f).coerceIn(260f, 520f)
    val browsingPrivacy = remember { BrowsingPrivacy(context) }
    // The privacy setting is read once here; the episodes header gets this state and can change
    // it.
    val hideEpisodeDetails = remember { mutableStateOf(browsingPrivacy.hideUnrevealedEpisodes) }
    val episodeShowKey = meta.id
    // Keyed on the show id, so another title reads its own set of revealed episodes.
    val revealedEpisodeIds = remember(episodeShowKey) { mutableStateOf(browsingPrivacy.revealedEpisodeIds(episodeShowKey)) }
    val seasons = remember(meta.videos) { seasonNumbers(meta.videos) }
    // Recomputed when the videos or the selected season change; a null season matches no episode.
    val episodes = remember(meta.videos, vm.selectedSeason) { episodesOfSeason(meta.videos, vm.selectedSeason) }
    // On TV the play button takes the first focus once the page is laid out.
    LaunchedEffect(meta.id, isTvDetail) {
        if (isTvDetail) {
            // Waiting one frame lets the play button be laid out first; a focus request that still
            // fails is caught, so focus is simply left as it is.
            withFrameNanos { }
            runCatching { playButtonFocus.requestFocus() }
        }
    }

    // Every item has a fixed key, so list state and focus stay with their rows when sections
    // appear or disappear.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item(key = "hero") { DetailHero(meta, isWide, vm, heroHeight, onBack, scope, onTrailer) }
        if (meta.genres.isNotEmpty()) item(key = "genres") { GenreChips(meta) }
        // `DetailItemContent` returns item content that is then called with this item scope.
        item(key = "actions") { DetailItemContent(meta, repository, context, playButtonFocus, vm, showAddToList, fullPageSourceOpen)(this) }
        item(key = "streams") {
            val streams = vm.streamsState
            // The capsule shows only while streams load or have loaded; errors are drawn by
            // `StreamsErrorItem` below.
            if (streams is StreamsUiState.Content || streams is StreamsUiState.Loading) {
                val count = (streams as? StreamsUiState.Content)?.streams?.size ?: 0
                // The spinner also runs while more sources are still arriving after the first
                // content.
                val loading = streams is StreamsUiState.Loading || (streams as? StreamsUiState.Content)?.loadingMore == true
                // A tap loads the sources again (a fetch still running is left to finish).
                StreamCountCapsule(
                    count = count,
                    isLoading = loading,
                    onRefresh = { vm.retryStreams() },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            StreamsErrorItem(vm)
        }
        // Seasons and episodes appear only for series with at least one video.
        if (meta.type == "series" && seasons.isNotEmpty()) {
            item(key = "seasons") {
                // On TV the seasons come from `SeasonsRowItem`; touch screens get a heading and a
                // horizontal row of season cards.
                if (isTvDetail) {
                    SeasonsRowItem(seasons, vm, meta)(this)
                } else {
                    Text(
                        "Seasons",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    val seasonCard = SeasonItemContent(seasons, vm, meta)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The season number serves as the key, and it is unique because
                        // `seasonNumbers` lists each season once.
                        items(count = seasons.size, key = { seasons[it] }) { index -> seasonCard(this, index) }
                    }
                }
            }
            item(key = "episodes_header") { EpisodesRowItem(vm, isTvDetail, browsingPrivacy, hideEpisodeDetails)(this) }
            item(key = "episodes") {
                with(EpisodeRowContent(episodes, vm, revealedEpisodeIds, meta, isTvDetail, browsingPrivacy, episodeShowKey, hideEpisodeDetails)) {
                    Content()
                }
            }
        }
        // Called directly in the list scope, so it adds its own items to the column.
        if (meta.cast.isNotEmpty()) castRowItem(meta, onActor)
        if (meta.trailers.isNotEmpty()) item(key = "trailers") { TrailersSection(meta, scope, onTrailer) }
        // One entry per related section held by the view model.
        vm.relatedState.forEach { section ->
            RelatedSectionItem(
                section = section,
                meta = meta,
                onOpenDetail = { type, id, aid -> if (type != null && id != null) onRelated(aid ?: addonId, type, id) },
                addonId = addonId,
                relatedSheetTarget = relatedSheetTarget,
            )
        }
    }
}

/**
 * Backdrop with the logo (or the name), the year · runtime · rating line and the chosen episode,
 * a back button, and a trailer button when the title has trailers.
 */
@Composable
private fun DetailHero(
    meta: MetaDetail,
    isWide: Boolean,
    vm: DetailViewModel,
    heroHeight: Float,
    onBack: () -> Unit,
    scope: CoroutineScope,
    onTrailer: (PlaybackRequest) -> Unit,
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Both flags are keyed on the title, so another title starts without a pending trailer or
    // error.
    val resolvingTrailer = remember(meta.id) { mutableStateOf(false) }
    val trailerUnavailable = remember(meta.id) { mutableStateOf(false) }
    // The toast shows each time the flag becomes true.
    LaunchedEffect(trailerUnavailable.value) {
        if (trailerUnavailable.value) Toast.makeText(context, "Trailer unavailable", Toast.LENGTH_SHORT).show()
    }
    Box(Modifier.fillMaxWidth().height(heroHeight.dp)) {
        SafePosterImage(
            url = (if (isWide) meta.background ?: meta.poster else meta.poster ?: meta.background),
            contentDescription = meta.name,
            modifier = Modifier.fillMaxSize(),
        )
        // The gradient fades into the page background, so the text over the bottom of the image
        // stays readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, palette.background.copy(alpha = 0.75f), palette.background)),
            ),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 16.dp, vertical = 12.dp)) {
            if (!meta.logo.isNullOrBlank()) {
                PrefetchingRemoteImage(
                    model = meta.logo,
                    contentDescription = meta.name,
                    modifier = Modifier.heightIn(max = 72.dp).widthIn(max = 260.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(meta.name, color = textPrimary, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, maxLines = 2)
            }
            Spacer(Modifier.height(6.dp))
            // Only non-blank parts are joined, for example "2019 · 2h 10m · ★ 7.4"; when all are
            // blank the line is skipped.
            val line = listOfNotNull(
                meta.releaseInfo?.takeIf { it.isNotBlank() },
                meta.runtime?.takeIf { it.isNotBlank() },
                meta.certification?.takeIf { it.isNotBlank() },
                meta.imdbRating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            ).joinToString(" · ")
            if (line.isNotEmpty()) {
                Text(accentStarText(line, palette.accent), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            // MDBList's ratings, when an MDBList key is set (MdblistItem: "scores on the detail page").
            val mdb by produceState<MdbListApi.Ratings?>(null, meta.id) { value = imdbIdOf(meta)?.let { vm.repo.mdbRatings(it) } }
            mdb?.sources?.takeIf { it.isNotEmpty() }?.let { sources ->
                Text(sources.joinToString(" · ") { "${it.label} ${it.text}" }, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            val video = vm.selectedVideo
            // The chosen episode is shown only for series that have a selected video.
            if (meta.type == "series" && video != null) {
                Text(
                    "S${video.season} · E${video.episode}" + video.title.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty(),
                    color = textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            GlassIconButton(icon = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", onClick = onBack)
            // Only the first trailer gets a button; its tint shows the accent while the trailer is
            // being resolved.
            meta.trailers.firstOrNull()?.let { trailer ->
                GlassIconButton(
                    icon = Icons.Filled.Movie,
                    contentDescription = "Play trailer",
                    onClick = { playTrailer(scope, resolvingTrailer, trailerUnavailable, onTrailer, meta, trailer) },
                    tint = if (resolvingTrailer.value) palette.accent else textPrimary,
                )
            }
        }
    }
}

/** Lets ProbePickAction ask whether the page runs on a TV. */
internal fun DetailViewModel.isTv(): Boolean = isTv

/** The IMDb id of a title, when it has one. */
internal fun imdbIdOf(meta: MetaDetail): String? =
    meta.id.takeIf { it.startsWith("tt") } ?: meta.imdbId?.takeIf { it.startsWith("tt") }

/**
 * The playback request for [stream] of [meta] (for a series, of [video]); a null stream leaves the
 * URL blank so the player picks from [streams]. [streamVideoId] is the id the streams were loaded
 * for, which the player asks again when it refreshes them.
 */
internal fun detailPlaybackRequest(
    meta: MetaDetail,
    video: Video?,
    streamVideoId: String?,
    stream: StreamItem?,
    streams: List<StreamItem>,
    subtitles: List<Subtitle>,
): PlaybackRequest {
    // A selected video is dropped for movies, so a movie never gets an episode title, season or
    // number.
    val episode = video.takeIf { meta.type == "series" }
    // The video id prefers the id the streams were loaded for, then the episode id, then the title
    // id; for example an episode with no stream id uses its own id, and a movie uses the title id.
    return PlaybackRequest(
        streamUrl = stream?.url.orEmpty(),
        title = if (episode != null) "${meta.name} S${episode.season}E${episode.episode}" else meta.name,
        poster = meta.background ?: meta.poster,
        videoId = streamVideoId ?: episode?.id ?: meta.id,
        subtitles = subtitles,
        imdbId = imdbIdOf(meta),
        season = episode?.season ?: 0,
        episode = episode?.episode ?: 0,
        isMovie = meta.type == "movie",
        type = meta.type,
        streamLabel = stream?.let { streamQualityLabel(it) },
        sourceName = stream?.sourceName,
        sourceId = stream?.sourceId,
        streamTitle = stream?.let { it.title ?: it.name },
        logo = meta.logo,
        streams = streams,
        episodes = if (meta.type == "series") meta.videos else emptyList(),
        metaId = meta.id,
        seriesName = meta.name.takeIf { meta.type == "series" },
        episodeTitle = episode?.title,
        headers = stream?.headers.orEmpty(),
        mimeType = stream?.mimeType,
    )
}
