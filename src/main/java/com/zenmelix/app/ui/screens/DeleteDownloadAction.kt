/*
 * Wraps the deletion of one fixed download as a suspending function value that takes a coroutine
 * scope.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.data.download.deleteDownload
import kotlinx.coroutines.CoroutineScope

/**
 * Löscht einen Download.
 */
internal class DeleteDownloadAction(
    private val manager: DownloadManager,
    private val item: DownloadItem
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the item's id reaches deleteDownload; no other field of the captured item is read.
        manager.deleteDownload(item.id)
    }
}
