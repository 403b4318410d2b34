/*
 * Adds one lazy-list entry per download, keyed by its id, and draws each as a card with title,
 * size, date, file name, a coloured status badge and action buttons. Which buttons appear depends
 * on the status string and on whether a file exists at filePath, a check that is remembered per id
 * and path. Playing goes through the onPlayFile callback, while opening, sharing and folder
 * actions call the DownloadManager directly. Both delete buttons only write the item id into the
 * shared showDeleteConfirm state. The private colors() helper supplies all role colours, and the
 * private size and date extensions format values with German locale conventions.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.ui.components.GlassCard
import java.io.File

/** Renders a [GlassCard] for each download item with all its actions. */
fun LazyListScope.DownloadCardContent(
    items: List<DownloadItem>,
    downloadManager: DownloadManager,
    onPlayFile: (java.io.File, DownloadItem) -> Unit,
    showDeleteConfirm: androidx.compose.runtime.MutableState<String?>
) {
    // Keys must be unique within the list, since a lazy list rejects a key that is already used. A
    // stable id also lets the remembered file check follow its item when the list is reordered.
    items(items = items, key = { it.id }) { item ->
        val fileNotFound = remember(item.id, item.filePath) {
            // The check runs only when the id or path changes. If the file disappears while the
            // card stays composed with the same path, the warning does not show until the card is
            // recomposed under new keys.
            !java.io.File(item.filePath).exists()
        }
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Long titles are cut to two lines with an ellipsis, so cards keep a bounded
                // height.
                Text(
                    text       = item.title,
                    style      = MaterialTheme.typography.bodyLarge,
                    color      = colors().TextPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.fileSizeFormatted,
                        style = MaterialTheme.typography.bodySmall, color = colors().TextMuted)
                    Spacer(Modifier.width(8.dp))
                    // A 4 dp box with a 2 dp corner radius is a round dot separating size and
                    // date.
                    Box(modifier = Modifier.size(4.dp).background(colors().TextMuted, RoundedCornerShape(2.dp)))
                    Spacer(Modifier.width(8.dp))
                    Text(item.downloadedAt, style = MaterialTheme.typography.bodySmall, color = colors().TextMuted)
                }
                // The file-name row is drawn only for a non-empty path.
                item.filePath.takeIf { it.isNotEmpty() }?.let {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 2.dp)) {
                        Icon(Icons.Filled.Folder, null, tint = colors().TextMuted,
                            modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        // Only the last path segment is shown, e.g. "/sdcard/Movies/clip.mp4"
                        // becomes "clip.mp4". A path without '/' is shown whole.
                        Text(it.substringAfterLast('/'),
                             style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp),
                             color = colors().TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact strings "COMPLETED" and "FAILED" get their own colours. Any
                    // other status, including other spellings, falls back to the muted colour.
                    val statusColor = when (item.status) {
                        "COMPLETED" -> colors().Success
                        "FAILED"    -> colors().Error
                        else -> colors().TextMuted
                    }
                    // Clipping comes before the background so the tint fills the rounded shape.
                    // Padding comes after it, so the tint also covers the space around the text.
                    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp))
                        .background(statusColor.copy(0.15f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)) {
                        // The badge shows the raw status string as stored on the item.
                        Text(item.status, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                            color = statusColor, fontWeight = FontWeight.Bold)
                    }
                    // The weighted spacer takes all free width, pushing the buttons to the right
                    // edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Play, open, share and folder actions are offered only for completed
                    // downloads.
                    if (item.status == "COMPLETED") {
                        // A completed item whose file is missing gets a delete-outline button in
                        // place of the four file actions. That button sets the same state as the
                        // trash button below it.
                        if (!fileNotFound) {
                            // Each click builds a fresh File from filePath and hands it with the
                            // item to the caller's onPlayFile.
                            IconButton(
                                onClick = { onPlayFile(java.io.File(item.filePath), item) },
                                modifier = Modifier.size(36.dp)
                            ) { Icon(Icons.Filled.PlayArrow, "Abspielen", tint = colors().Success, modifier = Modifier.size(20.dp)) }
                            // Hands the file to the manager to be opened in an external player.
                            IconButton(
                                onClick = { downloadManager.openInVideoPlayer(java.io.File(item.filePath)) },
                                modifier = Modifier.size(36.dp)
                            ) { Icon(Icons.Filled.OpenInNew, "MediaPlayer öffnen", tint = colors().Accent, modifier = Modifier.size(20.dp)) }
                            // Hands the same file to the manager's share action.
                            IconButton(
                                onClick = { downloadManager.shareVideo(java.io.File(item.filePath)) },
                                modifier = Modifier.size(36.dp)
                            ) { Icon(Icons.Filled.Share, "Teilen / Exportieren", tint = Color(0xFF60A5FA), modifier = Modifier.size(20.dp)) }
                            // Passes the file to openFolderForVideo; the missing-file banner
                            // instead uses openDownloadFolder, which takes no file.
                            IconButton(
                                onClick = { downloadManager.openFolderForVideo(java.io.File(item.filePath)) },
                                modifier = Modifier.size(36.dp)
                            ) { Icon(Icons.Filled.FolderOpen, "Ordner öffnen", tint = Color(0xFF818CF8), modifier = Modifier.size(20.dp)) }
                        } else {
                            // Fallback: Download entfernen
                            IconButton(
                                onClick = { showDeleteConfirm.value = item.id },
                                modifier = Modifier.size(36.dp)
                            ) { Icon(Icons.Filled.DeleteOutline, "Download entfernen", tint = colors().Error.copy(0.7f), modifier = Modifier.size(18.dp)) }
                        }
                    }
                    // Shown for every status. It records the item's id in showDeleteConfirm and
                    // deletes nothing itself.
                    IconButton(
                        onClick = { showDeleteConfirm.value = item.id },
                        modifier = Modifier.size(36.dp)
                    ) { Icon(Icons.Filled.Delete, "Löschen", tint = colors().Error, modifier = Modifier.size(20.dp)) }
                }
                // The warning banner depends only on the file check, so it also appears for failed
                // or unfinished items whose path does not exist.
                if (fileNotFound) {
                    Spacer(Modifier.height(4.dp))
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors().Error.copy(0.08f))
                        .padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted label row fills the remaining width, which keeps the folder
                        // chip at the end.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                            Icon(Icons.Filled.FolderOff, null, tint = colors().Error, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text     = "Datei nicht gefunden",
                                style    = MaterialTheme.typography.bodySmall,
                                color    = colors().Error,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // The modifier order is clip, background, clickable, then padding. The
                        // ripple is therefore clipped to the rounded shape and the padded area is
                        // tappable too.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .background(colors().Primary.copy(0.15f))
                                .clickable { downloadManager.openDownloadFolder() }
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Icon(Icons.Filled.FolderOpen, null,
                                tint = colors().Primary, modifier = Modifier.size(12.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text  = "Ordner",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors().Primary,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Colour roles of the download card, read from the active palette. */
private class DownloadCardColors(
    val TextPrimary: Color,
    val TextMuted: Color,
    val Success: Color,
    val Error: Color,
    val Accent: Color,
    val Primary: Color,
)

/**
 * Must be composable because it reads the LocalPalette composition local and MaterialTheme.
 */
@androidx.compose.runtime.Composable
private fun colors(): DownloadCardColors {
    val palette = com.zenmelix.app.ui.theme.LocalPalette.current
    /**
     * Each call builds a new colour set from the current palette and theme. TextMuted maps to
     * palette.textSecondary, and Success is a fixed green that does not depend on either.
     */
    return DownloadCardColors(
        TextPrimary = palette.textPrimary,
        TextMuted = palette.textSecondary,
        Success = Color(0xFF34D399),
        Error = MaterialTheme.colorScheme.error,
        Accent = palette.accent,
        Primary = MaterialTheme.colorScheme.primary,
    )
}

/** Size of the finished file: the stored total, else the file's length on disk. */
private val DownloadItem.fileSizeFormatted: String
    get() {
        // A totalBytes of zero or less falls back to the length on disk. For a missing file that
        // length is 0, so the card shows "0 B".
        val bytes = totalBytes.takeIf { it > 0 } ?: File(filePath).length()
        // Values under 1024 are shown as whole bytes without a decimal, e.g. "512 B".
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        // Scaling starts at KB. For example, 1,572,864 bytes gives 1536.0 KB, and one loop step
        // turns that into 1.5 MB.
        var value = bytes / 1024.0
        var unit = 0
        // The loop stops at TB, so larger sizes stay in TB with a large number.
        while (value >= 1024.0 && unit < units.lastIndex) { value /= 1024.0; unit++ }
        // German locale formatting uses a decimal comma, so 1.5 MB is printed as "1,5 MB".
        return String.format(java.util.Locale.GERMANY, "%.1f %s", value, units[unit])
    }

/** When the download finished (or was added, while unfinished), e.g. "14.03.2026, 21:05". */
private val DownloadItem.downloadedAt: String
    get() = java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", java.util.Locale.GERMANY)
        .format(java.util.Date(completedAt ?: createdAt))
