/*
 * Adds one DownloadRow per download, keyed by id, and pairs it with the live progress for that id.
 * It wires cancel, play and retry to the DownloadManager, using the given Context for playback.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager

/**
 * Zeigt eine DownloadRow-Zeile mit allen relevanten Callbacks.
 */
fun LazyListScope.DownloadRowContent(
    items: List<DownloadItem>,
    activeDownloads: Map<String, DownloadManager.DownloadProgress>,
    downloadManager: DownloadManager,
    context: Context
) {
    // Progress is looked up by item id and is null when activeDownloads has no entry for it. Each
    // callback captures its own item.
    items(
        items = items,
        key = { it.id }
    ) { item ->
        DownloadRow(
            item = item,
            progress = activeDownloads[item.id],
            downloadManager = downloadManager,
            onCancel = { downloadManager.cancelDownload(item.id) },
            onPlay = { downloadManager.playDownload(context, item) },
            onRetry = { downloadManager.retryDownload(item) }
        )
    }
}
