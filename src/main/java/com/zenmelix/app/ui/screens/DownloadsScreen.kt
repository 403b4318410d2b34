/*
 * Shows the user's downloads as a Compose screen with pause, resume, cancel, retry, play and
 * delete controls. It collects the persisted download list and a live progress map from one
 * DownloadManager, and the live entry wins over the stored row for status and byte counts. Items
 * are split into an in-progress group and a completed group, and the first item that is really
 * downloading is lifted into a large hero card. The hero's transfer speed is sampled and smoothed
 * here. DownloadPosterThumb, NowDownloadingHero and DownloadRow only render the data and callbacks
 * they are passed; every action goes back through the manager.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.launch
import java.io.File

/**
 * Word-bounded and case-insensitive, so "Show.720P.x264" yields "720P" with its original case.
 * "x1080p" does not match because "x" and "1" are both word characters, leaving no boundary. Only
 * the first hit is used by callers.
 */
internal val DOWNLOAD_QUALITY_REGEX = Regex("\\b(2160p|1440p|1080p|720p|480p|360p)\\b", RegexOption.IGNORE_CASE)

/**
 * Lists queued, active and completed downloads with pause/resume/cancel controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(
    onBack: () -> Unit = {},
    onPlayFile: (path: String, title: String) -> Unit = { _, _ -> },
) {
    // The context is used only to obtain the DownloadManager instance.
    val context = LocalContext.current
    // Remembered so the manager lookup runs once per composition entry rather than on every
    // recomposition.
    val downloadManager = remember { DownloadManager.get(context) }
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so the empty-state UI shows until the flow's first emission
    // arrives.
    val downloads by downloadManager.observeAll().collectAsState(initial = emptyList())
    // Has no initial value, so activeDownloads must be a StateFlow. It maps item id to live
    // progress, and this overrides the stored row wherever both exist.
    val active by downloadManager.activeDownloads.collectAsState()
    // Total bytes on disk. It is refreshed by the effect below and shown in the header line.
    var storageUsed by remember { mutableStateOf(0L) }
    // Holds the item awaiting delete confirmation. The dialog at the end of this function is shown
    // while it is non-null.
    var confirmDelete by remember { mutableStateOf<DownloadItem?>(null) }
    // Read from the manager only once per entry into composition. Afterwards the toggle keeps this
    // copy and the stored setting in step.
    var wifiOnly by remember { mutableStateOf(downloadManager.isWifiOnlyDownloads()) }

    // Keyed on Unit, so recovery runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        downloadManager.recoverInterruptedDownloads()
    }

    // Relaunches whenever the collected list changes, cancelling any query still running from the
    // previous list.
    LaunchedEffect(downloads) {
        storageUsed = downloadManager.storageUsedBytes()
    }

    // FAILED counts as in progress, so failed items appear in the header count and get a retry
    // button. Rows with any status outside these five land in neither group.
    val inProgress = downloads.filter {
        it.status in listOf("QUEUED", "DOWNLOADING", "PAUSED", "FAILED")
    }
    // Completed rows are rendered inline below, not through DownloadRow.
    val completed = downloads.filter { it.status == "COMPLETED" }
    // Picks the first in-progress item whose live status, or stored status when no live entry
    // exists, is DOWNLOADING. At most one hero is shown.
    val heroItem = inProgress.firstOrNull {
        (active[it.id]?.status ?: it.status) == "DOWNLOADING"
    }
    // This can be null even with a hero, when the stored row says DOWNLOADING but the live map has
    // no entry yet.
    val heroProgress = heroItem?.let { active[it.id] }
    // Removes the hero from the list rows so it is not rendered twice.
    val librarySections = if (heroItem != null) {
        inProgress.filter { it.id != heroItem.id }
    } else {
        inProgress
    }

    // Holds the last accepted sample as (item id, downloaded bytes, wall-clock millis). It is the
    // baseline for the next speed calculation.
    var speedSample by remember { mutableStateOf<Triple<String, Long, Long>?>(null) }
    // Smoothed speed in bytes per second, passed to the hero card. Zero means unknown.
    var downloadSpeedBps by remember { mutableStateOf(0L) }
    // Uses live bytes first, then stored bytes, then 0. It is one of the effect's keys, so each
    // byte change relaunches the speed calculation.
    val heroDownloadedForSpeed = heroProgress?.downloadedBytes
        ?: heroItem?.downloadedBytes
        ?: 0L
    // Smoothed speed from samples taken at least 500 ms apart
    LaunchedEffect(heroItem?.id, heroDownloadedForSpeed) {
        // Clearing both values when there is no hero means a later hero starts fresh instead of
        // diffing against stale bytes.
        val item = heroItem ?: run {
            speedSample = null
            downloadSpeedBps = 0L
            return@LaunchedEffect
        }
        // The speed is recomputed only when the hero id or its byte count changes. Unchanged bytes
        // trigger no new sample.
        val now = System.currentTimeMillis()
        val prev = speedSample
        // A sample from a different item is not comparable, so this path only runs when the same
        // hero continues.
        if (prev != null && prev.first == item.id) {
            val dt = now - prev.third
            // Samples closer than 500 ms are ignored without moving the baseline. The next
            // accepted sample therefore spans the whole longer window.
            if (dt >= 500L) {
                val delta = heroDownloadedForSpeed - prev.second
                // Example: 2,000,000 new bytes over 800 ms gives 2,000,000 * 1000 / 800 =
                // 2,500,000 B/s. A drop in bytes would give a negative delta, which is clamped to
                // 0.
                val instant = (delta * 1000L / dt).coerceAtLeast(0L)
                // Exponential smoothing keeps 60% of the old value. From 1,000,000 B/s with an
                // instant reading of 2,500,000 it becomes 600,000 + 1,000,000 = 1,600,000. A zero
                // previous value takes the instant reading directly.
                downloadSpeedBps = if (downloadSpeedBps > 0) {
                    (downloadSpeedBps * 0.6 + instant * 0.4).toLong()
                } else {
                    instant
                }
                // Only an accepted sample advances the baseline.
                speedSample = Triple(item.id, heroDownloadedForSpeed, now)
            }
        } else {
            // A new hero starts from speed 0 and only records its first baseline. The first real
            // speed appears once 500 ms of progress exists.
            downloadSpeedBps = 0L
            speedSample = Triple(item.id, heroDownloadedForSpeed, now)
        }
    }

    // The top bar holds back navigation and the Wi-Fi-only toggle. The body switches between an
    // empty state and the list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Downloads") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Back is delegated to the caller; this screen keeps no navigation state.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    IconButton(onClick = {
                        wifiOnly = !wifiOnly
                        downloadManager.setWifiOnlyDownloads(wifiOnly)
                    }) {
                        // The icon reflects the local flag, and each tap flips it and writes it to
                        // the manager in the same handler.
                        Icon(
                            imageVector = if (wifiOnly) Icons.Filled.Wifi else Icons.Filled.SignalCellularAlt,
                            contentDescription = "Wi-Fi only downloads",
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tested on the full list, so rows with unrecognised statuses still suppress the empty
            // state even though they render nothing.
            if (downloads.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CloudDownload,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = textSecondary.copy(alpha = 0.5f),
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "No downloads yet",
                            color = textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Tap the download icon next to any stream to save it here.",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            } else {
                // The 104 dp bottom padding leaves extra room below the last card.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 104.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The header count includes the hero and failed items. The used size comes
                    // from the last storage query.
                    item {
                        Text(
                            text = "${inProgress.size} in progress · ${downloadManager.formatBytes(storageUsed)} used",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    if (heroItem != null) {
                        // A fixed key works because there is at most one hero at a time.
                        item(key = "now_downloading_hero") {
                            // The hero only ever shows a downloading item, so its primary action
                            // is pause and its secondary action is cancel.
                            NowDownloadingHero(
                                item = heroItem,
                                progress = heroProgress,
                                manager = downloadManager,
                                speed = downloadSpeedBps,
                                onPrimaryClick = { downloadManager.pause(heroItem.id) },
                                onSecondaryClick = { downloadManager.cancel(heroItem.id) },
                            )
                        }
                    }

                    // With a hero, one "Library" heading covers both the remaining in-progress
                    // rows and the completed ones, and the "Completed" heading is skipped. Without
                    // a hero, the second clause is false, so "In progress" appears only when there
                    // are rows under it.
                    if (librarySections.isNotEmpty() || (heroItem != null && completed.isNotEmpty())) {
                        item {
                            Text(
                                text = if (heroItem != null) "Library" else "In progress",
                                color = textPrimary,
                            )
                        }
                    }

                    if (librarySections.isNotEmpty()) {
                        // LazyColumn keys must be unique. The status filters are disjoint, so each
                        // id sits in only one of the two lists, as long as ids are unique in the
                        // source data.
                        items(librarySections, key = { it.id }) { item ->
                            DownloadRow(
                                item = item,
                                progress = active[item.id],
                                manager = downloadManager,
                                onPause = { downloadManager.pause(item.id) },
                                onResume = { downloadManager.resume(item.id) },
                                onCancel = { downloadManager.cancel(item.id) },
                            )
                        }
                    }

                    // Completed items get a simpler card with play and delete instead of transfer
                    // controls.
                    if (completed.isNotEmpty()) {
                        // With a hero present, these rows sit under the "Library" heading emitted
                        // above.
                        if (heroItem == null) {
                            item {
                                Text(text = "Completed", color = textPrimary)
                            }
                        }
                        // Completed rows take their size from the stored totalBytes only, since
                        // finished items are not expected in the live map.
                        items(completed, key = { it.id }) { item ->
                            GlassCard(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    DownloadPosterThumb(
                                        item = item,
                                        modifier = Modifier.size(40.dp, 60.dp),
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = item.title,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = textPrimary,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        Spacer(modifier = Modifier.height(2.dp))
                                        // For example, "Film 1080p WEB" shows "1080p • <size>".
                                        // With no quality match, listOfNotNull drops the null and
                                        // only the size remains.
                                        val quality = DOWNLOAD_QUALITY_REGEX.find(item.title)?.value
                                        Text(
                                            text = listOfNotNull(quality, downloadManager.formatBytes(item.totalBytes))
                                                .joinToString(" • "),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = textSecondary,
                                        )
                                    }
                                    // Play is silently ignored when the item has no file path.
                                    GlassIconButton(
                                        icon = Icons.Filled.PlayArrow,
                                        contentDescription = "Play",
                                        onClick = { item.filePath?.let { onPlayFile(it, item.title) } },
                                        tint = textPrimary,
                                    )
                                    // Delete does not act immediately; it only opens the
                                    // confirmation dialog.
                                    GlassIconButton(
                                        icon = Icons.Filled.Delete,
                                        contentDescription = "Delete",
                                        onClick = { confirmDelete = item },
                                        tint = textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears the state right away, so the dialog closes without waiting for the delete.
    // The coroutine belongs to this screen's scope and is cancelled if the screen leaves
    // composition.
    confirmDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { downloadManager.delete(item) }
                    confirmDelete = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Cancel") }
            },
            title = { Text("Delete download?") },
            text = {
                Text("\"${item.title}\" will be removed from your device.")
            },
        )
    }
}

/**
 * Draws a rounded poster: a local file when it exists and loads, otherwise the remote URL,
 * otherwise a movie icon.
 */
@Composable
internal fun DownloadPosterThumb(
    item: DownloadItem,
    modifier: Modifier = Modifier,
) {
    // Keyed on the path, so a new poster path gets a fresh chance to load.
    var posterError by remember(item.posterPath) { mutableStateOf(false) }
    // The existence check runs once per path, not on each recomposition. A file created later
    // under the same path is not noticed.
    val localPoster = remember(item.posterPath) {
        item.posterPath
            ?.let { File(it) }
            ?.takeIf { it.exists() }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.05f)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // If the local file fails to decode, onError sets the flag and the next recomposition
            // falls through to the URL branch.
            localPoster != null && !posterError -> {
                AsyncImage(
                    model = localPoster,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { posterError = true },
                )
            }
            // A blank or null URL skips straight to the placeholder icon.
            !item.posterUrl.isNullOrBlank() -> {
                SafePosterImage(
                    url = item.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            else -> {
                // The placeholder is used when there is no usable local file and no URL.
                Icon(
                    imageVector = Icons.Filled.Movie,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
    }
}

/**
 * Integer division truncates. For example, 45 gives "45 sec", 150 gives "2 min" and 3725 gives "1
 * h 2 min".
 */
private fun formatEta(seconds: Long): String = when {
    seconds < 60 -> "$seconds sec"
    seconds < 3600 -> "${seconds / 60} min"
    else -> "${seconds / 3600} h ${(seconds % 3600) / 60} min"
}

/**
 * Large card for the active download, showing percent or bytes, the detail line, a progress bar,
 * and Pause and Cancel buttons.
 */
@Composable
private fun NowDownloadingHero(
    item: DownloadItem,
    progress: DownloadManager.DownloadProgress?,
    manager: DownloadManager,
    speed: Long,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    // Live bytes take priority over the stored row.
    val downloaded = progress?.downloadedBytes ?: item.downloadedBytes
    // A non-positive size from both sources becomes -1, which marks the total as unknown for every
    // branch below.
    val total = progress?.totalBytes?.takeIf { it > 0 } ?: item.totalBytes.takeIf { it > 0 } ?: -1L
    // Clamped so that bytes past the total never show more than 100%.
    val prog = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
    // An ETA is computed only for a known size and a speed above 1 KiB/s. For example, 50,000,000
    // bytes remaining at 2,000,000 B/s gives 25 seconds.
    val etaSeconds: Long? = if (total > 0 && speed > 1024L) (total - downloaded).coerceAtLeast(0) / speed else null
    val accent = LocalPalette.current.accent

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        LocalPalette.current.panel,
                        LocalPalette.current.panel,
                    )
                )
            )
            .border(1.dp, glassBorder, RoundedCornerShape(18.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Text(
                text = "NOW DOWNLOADING",
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.2.sp),
                color = accent,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DownloadPosterThumb(
                    item = item,
                    modifier = Modifier.size(width = 54.dp, height = 81.dp),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // With a known size, a big percentage is shown; otherwise the byte count is shown with
            // a "downloaded so far" caption.
            if (total > 0) {
                Text(
                    text = "${(prog * 100).toInt()}%",
                    style = MaterialTheme.typography.displaySmall,
                    color = textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                )
            } else {
                Text(
                    text = "${manager.formatBytes(downloaded)}",
                    style = MaterialTheme.typography.displaySmall,
                    color = textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = "downloaded so far",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Parts are joined with " · ". Speed is left out at 0, and the ETA is left out when it
            // could not be computed.
            val detailLine = buildList {
                if (total > 0) {
                    add("${manager.formatBytes(downloaded)} of ${manager.formatBytes(total)}")
                } else {
                    add(manager.formatBytes(downloaded))
                }
                if (speed > 0) add("${manager.formatBytes(speed)}/s")
                if (etaSeconds != null) add("~${formatEta(etaSeconds)} left")
            }.joinToString(" · ")
            Text(
                text = detailLine,
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The bar is determinate for a known size and indeterminate (animated) when the total
            // is unknown.
            if (total > 0) {
                LinearProgressIndicator(
                    progress = { prog },
                    modifier = Modifier.fillMaxWidth(),
                    color = accent,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = accent,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label is fixed to "Pause" because a hero is only chosen while its status is
                // DOWNLOADING.
                Button(
                    onClick = onPrimaryClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = LocalPalette.current.accentText,
                    ),
                ) {
                    Text("Pause")
                }
                OutlinedButton(
                    onClick = onSecondaryClick,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = textPrimary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, glassBorder),
                ) {
                    Text("Cancel")
                }
            }
        }
    }
}

/**
 * Card for a non-hero in-progress item. The status-dependent subtitle and action button come from
 * live progress when available.
 */
@Composable
private fun DownloadRow(
    item: DownloadItem,
    progress: DownloadManager.DownloadProgress?,
    manager: DownloadManager,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
) {
    // Uses the same fallback order as the hero: a positive live total, then a positive stored
    // total, else -1 for unknown.
    val total = progress?.totalBytes?.takeIf { it > 0 } ?: item.totalBytes.takeIf { it > 0 } ?: -1L
    val downloaded = progress?.downloadedBytes ?: item.downloadedBytes
    val prog = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
    // Truncates, so 0.999 shows as 99%.
    val percent = (prog * 100f).toInt()
    // Live status overrides the stored one, so a row reacts to pause or resume before the database
    // row changes.
    val status = progress?.status ?: item.status

    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DownloadPosterThumb(
                    item = item,
                    modifier = Modifier.size(40.dp, 60.dp),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // QUEUED shows the stored error text when one exists, otherwise "Waiting…".
                    // Any other status string is shown as it stands.
                    val subtitle = when (status) {
                        "PAUSED" -> "Paused" + if (total > 0) " • $percent% • ${manager.formatBytes(downloaded)} of ${manager.formatBytes(total)}" else " • ${manager.formatBytes(downloaded)}"
                        "QUEUED" -> item.error ?: "Waiting…"
                        "DOWNLOADING" -> if (total > 0) {
                            "$percent% • ${manager.formatBytes(downloaded)} of ${manager.formatBytes(total)}"
                        } else {
                            "Downloading • ${manager.formatBytes(downloaded)}"
                        }
                        "FAILED" -> "Failed" + (item.error?.let { ": $it" } ?: "")
                        else -> status
                    }
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Retry reuses onResume. Unrecognised statuses get no primary action, only cancel.
                when (status) {
                    "PAUSED" -> {
                        GlassIconButton(
                            icon = Icons.Filled.PlayArrow,
                            contentDescription = "Resume",
                            onClick = onResume,
                            tint = textPrimary,
                        )
                    }
                    "FAILED" -> {
                        GlassIconButton(
                            icon = Icons.Filled.Refresh,
                            contentDescription = "Retry",
                            onClick = onResume,
                            tint = textPrimary,
                        )
                    }
                    "QUEUED", "DOWNLOADING" -> {
                        GlassIconButton(
                            icon = Icons.Filled.Pause,
                            contentDescription = "Pause",
                            onClick = onPause,
                            tint = textPrimary,
                        )
                    }
                    else -> Unit
                }
                // Cancel is shown for every status.
                GlassIconButton(
                    icon = Icons.Filled.Close,
                    contentDescription = "Cancel download",
                    onClick = onCancel,
                    tint = textSecondary,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The bar is indeterminate only while downloading with an unknown size. A paused or
            // failed row with an unknown size shows an empty determinate bar, because prog is 0.
            if (status == "DOWNLOADING" && total <= 0) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                LinearProgressIndicator(
                    progress = { prog },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
