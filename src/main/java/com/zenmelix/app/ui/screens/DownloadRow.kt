/*
 * Renders one download as a card by merging the live progress entry, when there is one, with the
 * stored database row. That merge gives the status and byte counts, and the status then picks the
 * status line, the action buttons and the progress bar. Byte sizes are formatted through the
 * download manager. The row keeps no state of its own: every action only calls back to the caller,
 * and it shows on screen only after the caller passes in new data.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * One download in a plain list: progress while it runs, Play once it is finished, Retry after a
 * failure, and Cancel for anything not finished.
 */
@Composable
internal fun DownloadRow(
    item: DownloadItem,
    progress: DownloadManager.DownloadProgress?,
    downloadManager: DownloadManager,
    onCancel: () -> Unit,
    onPlay: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The live entry wins over the stored row, as in the downloads screen.
    val status = progress?.status ?: item.status
    // Total size: a positive live total first, then a positive stored total, else -1 for
    // "unknown". Zero counts as unknown, so the division below never divides by zero. Example:
    // live total 0 and stored total 500 gives 500.
    val total = progress?.totalBytes?.takeIf { it > 0 } ?: item.totalBytes.takeIf { it > 0 } ?: -1L
    // Downloaded bytes come from the live entry whenever one exists, even when that entry's total
    // was not usable and the stored total was picked instead.
    val downloaded = progress?.downloadedBytes ?: item.downloadedBytes
    // Share done, from 0 to 1: 250 of 1000 gives 0.25. The clamp turns a count past the total,
    // such as 1200 of 1000, into 1. An unknown total gives 0.
    val fraction = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f

    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DownloadPosterThumb(item = item, modifier = Modifier.size(40.dp, 60.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        item.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // The completed size falls back to the downloaded bytes when the total is
                    // unknown. QUEUED shows any stored error text in place of "Waiting…". Every
                    // other status, including DOWNLOADING and values not listed here, shows a
                    // percentage when the total is known: 250 of 1000 reads "25% · …".
                    Text(
                        when (status) {
                            "COMPLETED" -> "${downloadManager.formatBytes(total.takeIf { it > 0 } ?: downloaded)} · Ready"
                            "FAILED" -> "Failed" + (item.error?.let { ": $it" } ?: "")
                            "PAUSED" -> "Paused · ${downloadManager.formatBytes(downloaded)}"
                            "QUEUED" -> item.error ?: "Waiting…"
                            else -> if (total > 0) "${(fraction * 100).toInt()}% · ${downloadManager.formatBytes(downloaded)} of ${downloadManager.formatBytes(total)}"
                            else "Downloading · ${downloadManager.formatBytes(downloaded)}"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only COMPLETED gets Play and only FAILED gets Retry; every other status adds no
                // extra button here.
                when (status) {
                    "COMPLETED" -> GlassIconButton(icon = Icons.Filled.PlayArrow, contentDescription = "Play", onClick = onPlay, tint = textPrimary)
                    "FAILED" -> GlassIconButton(icon = Icons.Filled.Refresh, contentDescription = "Retry", onClick = onRetry, tint = textPrimary)
                    else -> Unit
                }
                // Cancel is shown for every status except COMPLETED, so a failed row carries both
                // Retry and Cancel.
                if (status != "COMPLETED") {
                    GlassIconButton(icon = Icons.Filled.Close, contentDescription = "Cancel download", onClick = onCancel, tint = textSecondary)
                }
            }
            // Only these three statuses draw a bar; completed, failed or unknown statuses draw
            // none.
            if (status == "DOWNLOADING" || status == "PAUSED" || status == "QUEUED") {
                Spacer(Modifier.height(8.dp))
                // An active download with an unknown total gets the indeterminate bar. A paused or
                // queued row with an unknown total gets a determinate bar stuck at 0.
                if (status == "DOWNLOADING" && total <= 0) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
