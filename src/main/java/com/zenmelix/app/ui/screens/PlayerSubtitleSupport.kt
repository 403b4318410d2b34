package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.autoPickSubtitleIndex
import com.zenmelix.app.data.formatOffsetMs
import com.zenmelix.app.data.languageDisplayName
import com.zenmelix.app.data.subtitleLangMatches
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.screens.player.TrackRow
import com.zenmelix.app.ui.screens.player.subtitleIdentity
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Subtitles and audio tracks in the player: choosing, searching, loading, delaying and styling.
// The player screen's subtitle and audio pieces (PlayerSubtitlesContent, PlayerScreenSubtitlePanel,
// SubtitleSearchContent, PlayerAudioSheetContent, PlayerScreenSubsLoader, …) call these.

// ---------------------------------------------------------------- which subtitles

/** A short name for a subtitle file: its file name without extension, when the URL has one. */
internal val Subtitle.label: String?
    get() = url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
        .takeIf { it.isNotBlank() && it.length <= 60 }

/** Key grouping a subtitle's language: "en", "eng" and "en-US" all give "en". */
internal fun subtitleLangKey(lang: String?): String {
    val tag = lang?.trim()?.replace('_', '-')?.lowercase().orEmpty()
    if (tag.isEmpty() || tag == "und") return "und"
    val base = tag.substringBefore('-')
    if (base.length == 3) {
        Locale.getISOLanguages().firstOrNull { runCatching { Locale(it).isO3Language == base }.getOrDefault(false) }?.let { return it }
    }
    if (base.length == 2) return base
    // A written-out name ("English").
    return Locale.getISOLanguages().firstOrNull { Locale(it).getDisplayLanguage(Locale.ENGLISH).equals(tag, ignoreCase = true) } ?: base
}

/** Orders subtitles by the position of their language in [languages]; see [SubtitlePreferenceComparator]. */
internal fun subtitleLanguageComparator(languages: List<String>): Comparator<Subtitle> = SubtitlePreferenceComparator(languages)

/**
 * The subtitles worth downloading at once: everything the user added, plus up to two per
 * preferred language (all of [subs] when no language is set, capped at six). The rest are
 * resolved only when the subtitle picker asks for them.
 */
internal fun initialSubtitleSubset(subs: List<Subtitle>, addedSubs: List<Subtitle>, languages: List<String>): List<Subtitle> {
    val picked = LinkedHashMap<String, Subtitle>()
    addedSubs.forEach { picked[it.url] = it }
    if (languages.isEmpty()) {
        subs.take(6).forEach { picked.putIfAbsent(it.url, it) }
    } else {
        for (lang in languages) {
            subs.filter { subtitleLangMatches(it.lang, lang) }.take(2).forEach { picked.putIfAbsent(it.url, it) }
        }
    }
    // Keep the original order.
    return subs.filter { it.url in picked } + addedSubs.filter { a -> subs.none { it.url == a.url } }
}

/** Every subtitle the panel can offer: the request's, the sidecar's, added and searched ones. */
internal fun panelSubs(
    currentRequest: MutableState<PlaybackRequest>,
    plavioSubs: MutableState<List<Subtitle>>,
    addedSubs: MutableState<List<Subtitle>>,
    subSearchResults: MutableState<List<Subtitle>>,
): List<Subtitle> =
    (currentRequest.value.subtitles + plavioSubs.value + addedSubs.value + subSearchResults.value).distinctBy { it.url }

// ---------------------------------------------------------------- attaching

/**
 * Puts the resolved subtitle files into the player (once per set of files and player), keeping
 * position and play state, then selects [defaultUrl] — or, without one, the subtitle the
 * subtitle settings pick automatically (none when they say so).
 */
internal fun attachResolvedSubtitles(
    subsAttached: MutableState<Pair<ExoPlayer, String>?>,
    player: MutableState<ExoPlayer>,
    currentRequest: MutableState<PlaybackRequest>,
    isTv: Boolean,
    settings: SettingsStore,
    context: Context,
    trackTick: MutableIntState,
    subs: List<ResolvedSubtitle>,
    defaultUrl: String?,
) {
    val p = player.value
    val identity = subtitleIdentity(subs)
    // What this player showed before the swap: a re-timed or grown set keeps the user's choice.
    val attachedBefore = subsAttached.value?.first === p
    val selectedBefore = p.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        ?.let { g -> (0 until g.length).firstOrNull { g.isTrackSelected(it) }?.let { trackSourceId(g.getTrackFormat(it).id) } }
    val textOffBefore = C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes
    if (subsAttached.value?.first !== p || subsAttached.value?.second != identity) {
        val position = p.currentPosition
        val wasPrepared = p.playbackState != Player.STATE_IDLE
        p.setMediaSource(buildPlaybackMediaSource(isTv, settings, context, currentRequest.value, subs), position)
        if (wasPrepared) p.prepare()
        subsAttached.value = p to identity
    }
    val kept = selectedBefore?.takeIf { id -> subs.any { it.sub.url == id } }
    // Turned off by the user (or by the defaults) on this player: stays off.
    if (defaultUrl == null && kept == null && attachedBefore && textOffBefore) return
    val wanted = defaultUrl ?: kept ?: run {
        val list = subs.map { it.sub }
        val idx = autoPickSubtitleIndex(
            list, settings.subtitleLanguages, settings.subtitleDefaultMode, settings.subtitlePreferSdh, settings.subtitleForcedAutoShow,
        )
        list.getOrNull(idx)?.url
    }
    if (wanted == null) {
        // Nothing to show by default: text stays off until the user picks one.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        trackTick.intValue++
        return
    }
    selectTextTrackWhenReady(p, wanted) { trackTick.intValue++ }
}

/** Selects the text track whose id is [url] now, or as soon as the player lists it. */
internal fun selectTextTrackWhenReady(p: ExoPlayer, url: String, onSelected: () -> Unit) {
    fun trySelect(tracks: Tracks): Boolean {
        val group = tracks.groups.firstOrNull { g ->
            g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any { trackSourceId(g.getTrackFormat(it).id) == url }
        } ?: return false
        val idx = (0 until group.length).first { trackSourceId(group.getTrackFormat(it).id) == url }
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(idx)))
            .build()
        onSelected()
        return true
    }
    if (trySelect(p.currentTracks)) return
    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
    p.addListener(object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            if (trySelect(tracks)) p.removeListener(this)
        }
    })
}

/** The startup's subtitle step: attach what has resolved so far, picking the default. */
internal fun applySubtitleItem(
    currentRequestState: MutableState<PlaybackRequest>,
    playerState: MutableState<ExoPlayer>,
    isTv: Boolean,
    settings: SettingsStore,
    context: Context,
    subsAttachedState: MutableState<Pair<ExoPlayer, String>?>,
    trackTickState: MutableIntState,
    subs: List<ResolvedSubtitle>,
) = attachResolvedSubtitles(subsAttachedState, playerState, currentRequestState, isTv, settings, context, trackTickState, subs, null)

// ---------------------------------------------------------------- choosing

/** Subtitles on with [chosen], or off when it is null; the choice is shown in the indicator. */
internal fun applySubtitleSelection(
    currentRequest: MutableState<PlaybackRequest>,
    settings: SettingsStore,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    chosen: TrackOption?,
) {
    val p = player.value
    if (chosen == null) {
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Subtitles off"))
    } else {
        applySubtitleTrack(p, chosen)
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Subtitles: ${chosen.label}"))
    }
    trackTick.intValue++
}

internal fun turnSubtitlesOff(
    settings: SettingsStore,
    panelPickedUrl: MutableState<String?>,
    currentRequest: MutableState<PlaybackRequest>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    panelPickedUrl.value = null
    applySubtitleSelection(currentRequest, settings, player, trackTick, indicator, indicatorTick, null)
}

/**
 * Turns on the subtitle at [url]: at once when the player already holds it as a track; otherwise
 * it is added to the loaded subtitles and selected once downloaded.
 */
internal fun pickSubtitleUrl(
    url: String,
    settings: SettingsStore,
    textOpts: List<TrackOption>,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    panelPickedUrl: MutableState<String?>,
    currentRequest: MutableState<PlaybackRequest>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    addedSubs: MutableState<List<Subtitle>>,
    pendingDefaultSubUrl: MutableState<String?>,
    subSearchOpen: MutableState<Boolean>,
) {
    panelPickedUrl.value = url
    subSearchOpen.value = false
    val loaded = textOpts.firstOrNull { panelTrackId(it) == url }
    if (loaded != null) {
        applySubtitleSelection(currentRequest, settings, player, trackTick, indicator, indicatorTick, loaded)
        return
    }
    val known = rawResolvedSubs.value.firstOrNull { it.sub.url == url }?.sub
        ?: (currentRequest.value.subtitles + addedSubs.value).firstOrNull { it.url == url }
    val sub = known ?: Subtitle(url, "und")
    if (addedSubs.value.none { it.url == url }) addedSubs.value = addedSubs.value + sub
    pendingDefaultSubUrl.value = url
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Loading subtitle…", true))
}

/** The panel's row for an external subtitle (see [PlayerPanelSubtitleClick]). */
internal fun activatePanelSubtitle(
    textOpts: List<TrackOption>,
    currentRequest: MutableState<PlaybackRequest>,
    settings: SettingsStore,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    addedSubs: MutableState<List<Subtitle>>,
    pendingDefaultSubUrl: MutableState<String?>,
    subSearchOpen: MutableState<Boolean>,
    sub: Subtitle,
) {
    subSearchOpen.value = false
    val loaded = textOpts.firstOrNull { panelTrackId(it) == sub.url }
    if (loaded != null) {
        applySubtitleSelection(currentRequest, settings, player, trackTick, indicator, indicatorTick, loaded)
        return
    }
    if (addedSubs.value.none { it.url == sub.url }) addedSubs.value = addedSubs.value + sub
    pendingDefaultSubUrl.value = sub.url
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Loading subtitle…", true))
}

/** A search result was chosen: load it and show it once downloaded. */
internal fun selectSubtitle(
    sub: Subtitle,
    currentRequest: MutableState<PlaybackRequest>,
    settings: SettingsStore,
    addedSubs: MutableState<List<Subtitle>>,
    subSearchOpen: MutableState<Boolean>,
    pendingDefaultSubUrl: MutableState<String?>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    if (addedSubs.value.none { it.url == sub.url }) addedSubs.value = addedSubs.value + sub
    pendingDefaultSubUrl.value = sub.url
    subSearchOpen.value = false
    pokeIndicator(
        indicator, indicatorTick,
        PlayerIndicator.Message("Loading ${languageDisplayName(sub.lang)} subtitles…", true),
    )
}

/** Starts a subtitle search for the current title; results land in [subSearchResults]. */
internal fun searchSubtitles(
    ioScope: CoroutineScope,
    repository: StreamRepository,
    subSearchLoading: MutableState<Boolean>,
    subSearchError: MutableState<String?>,
    subSearchResults: MutableState<List<Subtitle>>,
    currentRequest: MutableState<PlaybackRequest>,
    addedSubs: MutableState<List<Subtitle>>,
) {
    if (subSearchLoading.value) return
    val req = currentRequest.value
    subSearchLoading.value = true
    subSearchError.value = null
    val existing = (req.subtitles + addedSubs.value).map { it.url }.toSet()
    ioScope.launch {
        searchSubtitlesForPlayer(req.imdbId, req.isMovie, repository, subSearchError, existing, subSearchResults, subSearchLoading)
    }
}

// ---------------------------------------------------------------- delay

/** The subtitle delay in force: the current video's own delay (see SettingsStore.subtitleDelayMsFor). */
internal fun effectiveSubOffsetMs(settings: SettingsStore, subOffsetOverrideMs: MutableLongState): Long =
    subOffsetOverrideMs.longValue

internal fun panelDelayLabel(offsetMs: Long): String = formatOffsetMs(offsetMs)

/** Sets the current video's subtitle delay, stores it, and re-times the loaded subtitle files. */
internal fun setSubtitleDelay(
    settings: SettingsStore,
    subOffsetOverrideMs: MutableLongState,
    currentRequest: MutableState<PlaybackRequest>,
    captureCues: MutableState<List<Pair<Long, String>>?>,
    subtitleShiftGeneration: AtomicInteger,
    ioScope: CoroutineScope,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    disposed: AtomicBoolean,
    context: Context,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    delayMs: Long,
) {
    subOffsetOverrideMs.longValue = delayMs
    settings.setSubtitleDelayMsFor(currentRequest.value.videoId, delayMs)
    captureCues.value = null
    applySubtitleTiming(
        replaceGen = subtitleShiftGeneration, ioScope = ioScope, rawResolvedSubs = rawResolvedSubs, settings = settings,
        subOffsetOverrideMs = subOffsetOverrideMs, disposed = disposed, context = context, resolvedSubs = resolvedSubs,
    )
}

/** Re-times the loaded subtitles with the delay in force, in the background; only the newest run publishes. */
internal fun applySubtitleTiming(
    replaceGen: AtomicInteger,
    ioScope: CoroutineScope,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    settings: SettingsStore,
    subOffsetOverrideMs: MutableLongState,
    disposed: AtomicBoolean,
    context: Context,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
) {
    val generation = replaceGen.incrementAndGet()
    val raw = rawResolvedSubs.value
    val offset = effectiveSubOffsetMs(settings, subOffsetOverrideMs)
    ioScope.launch(Dispatchers.Main) {
        applySubtitleTiming(disposed, replaceGen, generation, raw, offset, context, resolvedSubs)
    }
}

/** The cues of a SubRip or WebVTT file as (start ms, text), in file order. */
internal fun parseSubtitleCues(file: File): List<Pair<Long, String>> {
    val text = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()?.removePrefix("\uFEFF") ?: return emptyList()
    val timing = Regex("""(?:(\d+):)?(\d{1,2}):(\d{2})[,.](\d{3})\s*-->""")
    val out = mutableListOf<Pair<Long, String>>()
    val blocks = text.replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n\\s*\n"))
    for (block in blocks) {
        val lines = block.lines()
        val timeIdx = lines.indexOfFirst { timing.containsMatchIn(it) }
        if (timeIdx < 0) continue
        val m = timing.find(lines[timeIdx]) ?: continue
        val (h, mnt, s, ms) = m.destructured
        val start = (h.toLongOrNull() ?: 0L) * 3_600_000L + mnt.toLong() * 60_000L + s.toLong() * 1000L + ms.toLong()
        val body = lines.drop(timeIdx + 1).joinToString(" ") { it.trim() }
            .replace(Regex("<[^>]+>"), "").replace(Regex("\\{\\\\[^}]*\\}"), "").trim()
        if (body.isNotEmpty()) out += start to body
    }
    return out
}

/** Deletes the downloaded copies of the loaded subtitles and loads them again. */
internal fun reloadPanelSubtitles(
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    context: Context,
    subReloadTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    rawResolvedSubs.value.forEach { rs ->
        // Only the app's own cache copies; a subtitle saved beside a download stays.
        if (rs.file.absolutePath.startsWith(context.cacheDir.absolutePath)) runCatching { rs.file.delete() }
    }
    subReloadTick.intValue++
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Reloading subtitles…", true))
}

/**
 * Auto sync, step one: remembers the moment and lists the selected subtitle's lines around it,
 * so the user can tap the one being spoken (see [syncCaptureCues]).
 */
internal fun startCaptureSync(
    textOpts: List<TrackOption>,
    ioScope: CoroutineScope,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    player: MutableState<ExoPlayer>,
    capturePositionMs: MutableLongState,
    captureLoading: MutableState<Boolean>,
    settings: SettingsStore,
    subOffsetOverrideMs: MutableLongState,
    captureCues: MutableState<List<Pair<Long, String>>?>,
) {
    if (captureLoading.value) return
    val selectedId = textOpts.firstOrNull { it.selected }?.let { panelTrackId(it) }
    val raw = rawResolvedSubs.value.firstOrNull { it.sub.url == selectedId }
    if (raw == null) {
        pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message("Select an addon subtitle first"))
        return
    }
    capturePositionMs.longValue = player.value.currentPosition
    captureLoading.value = true
    captureCues.value = emptyList()
    ioScope.launch {
        syncCaptureCues(raw, capturePositionMs, settings, subOffsetOverrideMs, captureLoading, captureCues, indicator, indicatorTick)
    }
}

// ---------------------------------------------------------------- style panel pieces

@Composable
internal fun AnimatedVisibilityScope.subtitleStylePanel(
    panelHeight: Dp,
    settings: SettingsStore,
    subtitleShiftGeneration: AtomicInteger,
    ioScope: CoroutineScope,
    context: Context,
    disposed: AtomicBoolean,
    inPip: State<Boolean>,
    selectedIsAddon: Boolean,
    subOffsetOverrideMs: MutableLongState,
    currentRequest: MutableState<PlaybackRequest>,
    captureCues: MutableState<List<Pair<Long, String>>?>,
    rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    subFontSpUi: MutableIntState,
    playerView: MutableState<PlayerView?>,
    subBoldUi: MutableState<Boolean>,
    subColorUi: MutableIntState,
    subEdgeUi: MutableIntState,
    subEdgeColorUi: MutableIntState,
    subBottomUi: MutableIntState,
    textOpts: List<TrackOption>,
    subReloadTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    player: MutableState<ExoPlayer>,
    capturePositionMs: MutableLongState,
    captureLoading: MutableState<Boolean>,
) {
    val panel = PlayerScreenSubtitlePanel(
        panelHeight, settings, subtitleShiftGeneration, ioScope, context, disposed, inPip, selectedIsAddon,
        subOffsetOverrideMs, currentRequest, captureCues, rawResolvedSubs, resolvedSubs, subFontSpUi, playerView,
        subBoldUi, subColorUi, subEdgeUi, subEdgeColorUi, subBottomUi, textOpts, subReloadTick, indicator,
        indicatorTick, player, capturePositionMs, captureLoading,
    )
    with(panel) { Content() }
}

@Composable
internal fun StyleSectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = TextSecondary)
}

/** "−  value  +" with the value between two round buttons. */
@Composable
internal fun StyleStepper(value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMinus) { Icon(Icons.Filled.Remove, contentDescription = "Less", tint = TextPrimary) }
        Text(
            value, color = LocalPalette.current.accent, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        IconButton(onClick = onPlus) { Icon(Icons.Filled.Add, contentDescription = "More", tint = TextPrimary) }
    }
}

/** An on/off chip: filled with the accent while [active]. */
@Composable
internal fun StyleChip(label: String, active: Boolean, onToggle: () -> Unit) {
    val accent = LocalPalette.current.accent
    Box(
        Modifier
            .background(if (active) accent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(50))
            .border(1.dp, if (active) accent else Color.White.copy(alpha = 0.12f), RoundedCornerShape(50))
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (active) accent else TextPrimary, style = MaterialTheme.typography.labelLarge)
    }
}

/** A colour dot; ringed with the accent when selected. */
@Composable
internal fun StyleSwatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(28.dp)
            .border(2.dp, if (selected) LocalPalette.current.accent else Color.White.copy(alpha = 0.25f), CircleShape)
            .padding(3.dp)
            .background(color, CircleShape)
            .clickable(onClick = onClick),
    )
}

/** The few line icons the subtitle panel uses. */
internal object LucideIcons {
    val RefreshCw: ImageVector get() = Icons.Filled.Refresh
    val X: ImageVector get() = Icons.Filled.Close
}

@Composable
internal fun AppLucideIcon(icon: ImageVector, contentDescription: String?, tint: Color = LocalContentColor.current, size: Dp = 18.dp) {
    Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(size))
}

/** A language row of the subtitle rail; [sub] is the subtitle it stands for, if any. */
@Composable
internal fun RailLanguageRow(name: String, sub: Subtitle?, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    TrackRow(label = sub?.label?.let { "$name · $it" } ?: name, selected = selected, onClick = onClick, modifier = modifier)
}

// ---------------------------------------------------------------- search sheet items

@Composable
internal fun subSearchIdleItem() {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text("Search subtitles", color = textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Subtitles from your subtitle addons for this title.", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun subSearchLoadingItem() {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalPalette.current.accent)
        Text("Searching…", color = textSecondary, modifier = Modifier.padding(start = 10.dp))
    }
}

@Composable
internal fun subSearchErrorItem(subSearchError: MutableState<String?>) {
    Text(subSearchError.value.orEmpty(), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 12.dp))
}

// ---------------------------------------------------------------- audio

/** Audio on [opt], or back to the automatic choice (preferred language) when it is null. */
internal fun applyAudioSelection(
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
    opt: TrackOption?,
) {
    val p = player.value
    userPickedAudio.value = opt != null
    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().apply {
        clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        if (opt != null) setOverrideForType(TrackSelectionOverride(opt.group, listOf(opt.trackIndex)))
    }.build()
    trackTick.intValue++
    pokeIndicator(indicator, indicatorTick, PlayerIndicator.Message(if (opt == null) "Audio: Auto" else "Audio: ${opt.label}"))
}

/** Applies the preferred audio language from the settings unless the user picked a track here. */
internal fun applyPreferredAudioLanguage(
    settings: SettingsStore,
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
) {
    if (userPickedAudio.value) return
    val lang = settings.preferredAudioLanguage?.takeIf { it.isNotBlank() }
    val p = player.value
    val params = p.trackSelectionParameters
    if (params.preferredAudioLanguages.firstOrNull() != lang) {
        p.trackSelectionParameters = params.buildUpon().setPreferredAudioLanguage(lang).build()
    }
    trackTick.intValue++
}

@Composable
internal fun PlayerAudioHeading() {
    Text(
        "Audio", color = textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

/** The "Auto" row at the top of the audio list. */
@Composable
internal fun LazyItemScope.PlayerAudioOptionsHeader(
    audioOpts: List<TrackOption>,
    firstRowFocus: FocusRequester,
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    with(AutoAudioItem(audioOpts, firstRowFocus, userPickedAudio, player, trackTick, indicator, indicatorTick)) { invoke() }
}

@Composable
internal fun PlayerAudioItemContent(
    opt: TrackOption,
    userPickedAudio: MutableState<Boolean>,
    player: MutableState<ExoPlayer>,
    trackTick: MutableIntState,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    TrackRow(
        label = opt.label,
        selected = opt.selected,
        onClick = { applyAudioSelection(userPickedAudio, player, trackTick, indicator, indicatorTick, opt) },
    )
}
