/*
 * Groups download items under a name and derives the group's combined size, latest creation time
 * and first item with a poster.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.DownloadItem

internal data class DownloadGroup(val name: String, val items: List<DownloadItem>) {
    /** Sum of known totalBytes — undetermined ones count 0. */
    val totalBytes: Long get() = items.sumOf { it.totalBytes.coerceAtLeast(0L) }
    /**
     * Throws NoSuchElementException when items is empty.
     */
    val newestAt: Long get() = items.maxOf { it.createdAt }
    /**
     * Null when no item has a non-blank poster path or URL.
     */
    val posterItem: DownloadItem? get() = items.firstOrNull { !it.posterPath.isNullOrBlank() || !it.posterUrl.isNullOrBlank() }
}
