/*
 * Builds the Home hero from the featured list. A HorizontalPager turns each title into a HeroPage
 * and hands it the play and open actions defined here. Playing a movie launches a stream lookup on
 * the caller's scope with a timeout and takes the first stream whose URL passes
 * isPlayableLiveStreamUrl. It stores a PlaybackRequest in repository.pendingPlayback and only then
 * calls onResumePlayback. The shared resolvingKey state allows one lookup at a time and switches
 * the matching page's button to its busy label. The parent list's scroll offset and overscroll
 * drive the parallax shift and the stretch. heroFacts builds the facts line.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.LogoResolver
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.isPlayableLiveStreamUrl
import com.zenmelix.app.data.streamQualityLabel
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.PlayButton
import com.zenmelix.app.ui.components.PrefetchingRemoteImage
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long the hero waits for a movie's streams before it opens the title instead. */
private const val HERO_STREAM_TIMEOUT_MS = 60_000L

/**
 * The Home hero: a swipeable carousel of the featured titles over their backdrops. A movie plays
 * straight from here (its best playable stream is staged as the pending playback and
 * [onResumePlayback] starts it); a series, or a movie with no playable stream, opens Detail.
 * While the list sits at its top the backdrop moves at half speed (parallax), and pulling past
 * the top ([heroOverscrollPx], at most [parallaxCapPx]) stretches the hero.
 */
@Composable
internal fun HeroCarouselContent(
    listState: LazyListState,
    parallaxCapPx: Float,
    heroOverscrollPx: Float,
    featured: List<FeaturedTitle>,
    onOpenDetail: (String, String, String) -> Unit,
    heroFocus: FocusRequester,
    scope: CoroutineScope,
    repository: StreamRepository,
    heroContext: Context,
    onResumePlayback: () -> Unit,
    onGoToLive: () -> Unit,
) {
    val density = LocalDensity.current
    val screenDp = LocalConfiguration.current.screenHeightDp
    // The same height the Home list uses for its stretch cap: 55 % of the screen plus 40dp.
    val baseHeight = (screenDp * 0.55f).dp + 40.dp
    // Only pulling past the top adds height; negative overscroll counts as 0. At density 3, 120px
    // adds 40dp.
    val stretchDp = with(density) { heroOverscrollPx.coerceAtLeast(0f).toDp() }
    // Pull-down share, from 0 to 1: 150px against a 300px cap gives 0.5. A cap of 0 or less gives
    // 0 and so avoids dividing by it.
    val stretch = if (parallaxCapPx > 0f) (heroOverscrollPx / parallaxCapPx).coerceIn(0f, 1f) else 0f
    // Read through derivedStateOf so scrolling past the hero does not recompose it every frame.
    val scrolledPx by remember(listState) {
        derivedStateOf {
            // Once the first list item is no longer the first visible one, the offset reads 0.
            if (listState.firstVisibleItemIndex == 0) listState.firstVisibleItemScrollOffset.toFloat() else 0f
        }
    }
    // pageCount is a lambda, so it reads the current featured.size whenever the pager asks.
    val pagerState = rememberPagerState(pageCount = { featured.size })
    // Key of the title whose streams are being looked up; the Play button shows it is busy.
    var resolvingKey by remember { mutableStateOf<String?>(null) }

    // Passes addonId, type and id in that order to the caller's Detail route.
    fun open(item: FeaturedTitle) = onOpenDetail(item.addonId, item.meta.type, item.meta.id)

    fun play(item: FeaturedTitle) {
        // Every type other than "movie" opens Detail without a lookup.
        if (item.meta.type != "movie") {
            open(item)
            return
        }
        // One lookup at a time; further taps wait for it.
        if (resolvingKey != null) return
        // The busy key leaves out the addon id, so the same title listed by two addons shows busy
        // on both pages. The pager keys below do include the addon id.
        val key = "${item.meta.type}|${item.meta.id}"
        resolvingKey = key
        scope.launch {
            // A thrown error and a timeout both end up as a null result, so both go down the "No
            // playable stream found" path.
            val result = runCatching {
                withTimeoutOrNull(HERO_STREAM_TIMEOUT_MS) { loadFeaturedStreamResult(repository, item, item.meta.id) }
            }.getOrNull()
            // Cleared before the outcome is checked, so Play is usable again after both a success
            // and a failure.
            resolvingKey = null
            // The first stream in the returned order whose URL passes the check is played, while
            // the full list still goes into the request as its streams.
            val stream = result?.streams?.firstOrNull { isPlayableLiveStreamUrl(it.url) }
            if (result == null || stream == null) {
                Toast.makeText(heroContext, "No playable stream found", Toast.LENGTH_SHORT).show()
                open(item)
                return@launch
            }
            // imdbId is set only for ids that start with "tt"; any other id gives null there. The
            // title's own id is also used as both videoId and metaId.
            repository.pendingPlayback = PlaybackRequest(
                streamUrl = stream.url,
                title = item.meta.name,
                poster = item.meta.poster,
                videoId = item.meta.id,
                subtitles = result.subtitles,
                imdbId = item.meta.id.takeIf { it.startsWith("tt") },
                isMovie = true,
                streamLabel = streamQualityLabel(stream),
                sourceName = stream.sourceName,
                sourceId = stream.sourceId,
                streamTitle = stream.title ?: stream.name,
                logo = item.meta.logo,
                streams = result.streams,
                metaId = item.meta.id,
                headers = stream.headers,
                mimeType = stream.mimeType,
            )
            // Called only after pendingPlayback holds the new request.
            onResumePlayback()
        }
    }

    // The hero's height is the base height plus the current pull-down, so a 40dp pull makes it
    // 40dp taller.
    Box(
        Modifier
            .fillMaxWidth()
            .height(baseHeight + stretchDp),
    ) {
        // Pages are keyed by addon, type and id, so a page keeps its own state when the list is
        // reordered.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { "${featured[it].addonId}|${featured[it].meta.type}|${featured[it].meta.id}" },
        ) { page ->
            val item = featured[page]
            HeroPage(
                item = item,
                scrolledPx = scrolledPx,
                stretch = stretch,
                resolving = resolvingKey == "${item.meta.type}|${item.meta.id}",
                // Only the page on screen takes the TV focus request.
                playModifier = if (page == pagerState.currentPage) Modifier.focusRequester(heroFocus) else Modifier,
                onPlay = { play(item) },
                onInfo = { open(item) },
            )
        }

        // The Live TV pill floats over the top-start corner of every page, below the status bar.
        // It is clipped before its clickable, so the touch feedback stays inside the pill.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp)
                .clip(RoundedCornerShape(50))
                .liquidGlass(RoundedCornerShape(50))
                .clickable(onClick = onGoToLive)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LiveTv, contentDescription = null, tint = textPrimary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Live TV", color = textPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        }

        // The page dots are drawn only when there are at least two titles. The current page's dot
        // is 16dp wide in the accent colour, and the others are 6dp.
        if (featured.size > 1) {
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                repeat(featured.size) { i ->
                    val current = i == pagerState.currentPage
                    Box(
                        Modifier
                            .size(width = if (current) 16.dp else 6.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(if (current) LocalPalette.current.accent else Color.White.copy(alpha = 0.35f)),
                    )
                }
            }
        }
    }
}

/** One hero page: backdrop, fade into the page background, logo or name, facts and buttons. */
@Composable
private fun HeroPage(
    item: FeaturedTitle,
    scrolledPx: Float,
    stretch: Float,
    resolving: Boolean,
    playModifier: Modifier,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
) {
    val meta = item.meta
    val background = LocalPalette.current.background
    val logoKey = "${meta.type}|${meta.id}"
    // The meta's own logo wins; otherwise the resolver looks one up once.
    val resolvedLogo by remember(logoKey) {
        // Watches the resolver's shared logo map for this key only. The initial value comes from
        // its cache, so a logo that is already known shows on the first frame.
        LogoResolver.logos.map { it[logoKey] }
    }.collectAsState(initial = LogoResolver.cached(meta.type, meta.id))
    // Runs once per title key. Without a logo of its own, the title asks the resolver for one
    // using its addon; with a logo, it primes the resolver's cache with it.
    LaunchedEffect(logoKey) {
        if (meta.logo.isNullOrBlank()) LogoResolver.request(item.addonId, meta.type, meta.id)
        else LogoResolver.prime(meta.type, meta.id, meta.logo)
    }
    val logo = meta.logo?.takeIf { it.isNotBlank() } ?: resolvedLogo

    Box(Modifier.fillMaxSize()) {
        // The backdrop falls back to the poster when the meta has no background image.
        SafePosterImage(
            url = meta.background ?: meta.poster,
            contentDescription = meta.name,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The backdrop moves at half the scroll distance. Full stretch scales it up by
                    // 12 percent, so a stretch of 0.5 gives a scale of 1.06.
                    translationY = scrolledPx * 0.5f
                    val scale = 1f + 0.12f * stretch
                    scaleX = scale
                    scaleY = scale
                },
        )
        // The gradient is a 35 percent tint at the top, clear at 45 percent of the height, and the
        // full page background at the bottom. That way the text sits on a solid base and the hero
        // blends into the list below.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to background.copy(alpha = 0.35f),
                        0.45f to Color.Transparent,
                        1f to background,
                    )
                ),
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        ) {
            // A logo image when one is known, otherwise the title name as text.
            if (!logo.isNullOrBlank()) {
                PrefetchingRemoteImage(
                    model = logo,
                    contentDescription = meta.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.widthIn(max = 240.dp).heightIn(max = 90.dp),
                )
            } else {
                Text(
                    meta.name,
                    color = textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.headlineMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The facts line and its spacer appear only when heroFacts returns text.
            heroFacts(meta.type, meta.releaseInfo, meta.imdbRating, meta.genres)?.let { facts ->
                Text(facts, color = textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
            }
            meta.description?.takeIf { it.isNotBlank() }?.let { text ->
                Text(text, color = textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(12.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlayButton(
                    onClick = onPlay,
                    // The pill's own width: it would otherwise fill the row and leave Details none.
                    modifier = playModifier.widthIn(min = 150.dp).width(IntrinsicSize.Max),
                    label = when {
                        meta.type != "movie" -> "Open"
                        resolving -> "Finding a stream…"
                        else -> "Play"
                    },
                )
                Spacer(Modifier.width(12.dp))
                GlassIconButton(icon = Icons.Filled.Info, contentDescription = "Details", onClick = onInfo)
            }
        }
    }
}

/** "Movie · 2021 · ★ 7.8 · Drama, Crime": the parts that are known, or null when none is. */
internal fun heroFacts(type: String, releaseInfo: String?, imdbRating: String?, genres: List<String>): String? {
    // Known types get fixed names; any other type has its first character capitalised, so "tv"
    // reads "Tv". A blank type gives an empty string, which is dropped below.
    val kind = when (type) {
        "movie" -> "Movie"
        "series" -> "Series"
        else -> type.replaceFirstChar { it.uppercase() }
    }
    // Keeps the digits only and takes the first four: "2019–2021" becomes "20192021" and then
    // "2019". Fewer than four digits, as in "99", gives no year.
    val year = releaseInfo?.filter { it.isDigit() }?.take(4)?.takeIf { it.length == 4 }
    // Keeps the part before any '/' and trims it; it survives only if it parses as a number above
    // 0. "7.8/10" gives "7.8", while "0" or "N/A" gives no rating.
    val rating = imdbRating?.substringBefore('/')?.trim()?.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 }
    // Missing parts are skipped, and only the first two genres are used.
    val parts = listOfNotNull(
        kind.takeIf { it.isNotBlank() },
        year,
        rating?.let { "★ $it" },
        genres.take(2).takeIf { it.isNotEmpty() }?.joinToString(", "),
    )
    // With no parts, the result is null rather than an empty string, which lets the caller drop
    // the whole line.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
