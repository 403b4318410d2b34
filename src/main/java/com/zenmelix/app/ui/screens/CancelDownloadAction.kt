/*
 * A no-argument callback that, when invoked, asks the download manager to cancel the captured item
 * by its id.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager

private class CancelDownloadAction(
    private val manager: DownloadManager,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        manager.cancelDownload(item.id)
    }
}
