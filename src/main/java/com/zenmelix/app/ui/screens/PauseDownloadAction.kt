/*
 * A no-argument callback that asks the download manager to pause the captured item by its id.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager

private class PauseDownloadAction(
    private val manager: DownloadManager,
    private val item: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        manager.pauseDownload(item.id)
    }
}
