package com.zenmelix.app.ui.screens

import android.content.Context

import com.zenmelix.app.data.download.DownloadService

/**
 * Thin wrapper that starts the download service.
 */
object DownloadServiceStarter {
    /**
     * The expression body returns whatever DownloadService.start returns, unchanged.
     */
    fun start(context: Context) = DownloadService.start(context)
}
