/*
 * Resumes the captured item in the download manager by its id, then calls
 * DownloadServiceStarter.start with the stored context, in that order.
 */
package com.zenmelix.app.ui.screens

import android.content.Context

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager

private class ResumeDownloadAction(
    private val manager: DownloadManager,
    private val item: DownloadItem,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        manager.resumeDownload(item.id)
        DownloadServiceStarter.start(context)
    }
}
