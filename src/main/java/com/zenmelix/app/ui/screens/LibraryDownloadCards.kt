/*
 * Draws the library's download cards and formats byte counts for them. DownloadCard shows one
 * finished download and DownloadGroupCard shows a group through its poster item, or its first
 * item, with a line of file count and total size made by formatDownloadSize. Both cards take a
 * ready tap callback, and PlayDownloadAction is a callback object that hands one download's file
 * path and title to a play handler.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/** Plays one finished download: its file path and title go to [onPlayDownload]. */
internal class PlayDownloadAction(
    private val onPlayDownload: (String, String) -> Unit,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        // The path goes first and the title second, matching the handler's (path, title) order;
        // both are Strings, so a swap would still compile.
        onPlayDownload(item.filePath, item.title)
    }
}

/** A single finished download in the library row; tapping plays it. */
@Composable
internal fun DownloadCard(item: DownloadItem, onPlay: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    Column(Modifier.width(120.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onPlay)) {
        // At the fixed 120 dp width the 2:3 ratio gives a 180 dp tall poster.
        DownloadPosterThumb(item = item, modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = textPrimary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Several downloads of one title; tapping it opens the downloads screen. */
@Composable
internal fun DownloadGroupCard(group: DownloadGroup, onPlay: () -> Unit) {
    // first() throws on an empty items list, so a group must hold at least one download.
    val poster = group.posterItem ?: group.items.first()
    Column(Modifier.width(120.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onPlay)) {
        DownloadPosterThumb(item = poster, modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Spacer(Modifier.height(6.dp))
        Text(group.name, color = textPrimary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Three files totalling 1536 bytes read "3 files · 1.5 KB"; a total of 0 or less shows
        // just "3 files".
        Text(
            "${group.items.size} files" + (group.totalBytes.takeIf { it > 0 }?.let { " · ${formatDownloadSize(it)}" } ?: ""),
            color = textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/** 1536 gives "1.5 KB", 3 221 225 472 gives "3.0 GB". */
internal fun formatDownloadSize(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // Division stops at TB, so 2^51 bytes reads "2048.0 TB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Bytes print as the exact whole number, so 512 gives "512 B" and a negative count stays in
    // bytes; Locale.US fixes the decimal point whatever the device locale.
    return if (unit == 0) "$bytes B" else String.format(java.util.Locale.US, "%.1f %s", value, units[unit])
}
