package com.zenmelix.app.data

/** Counts of what a backup file holds, shown before a restore; a missing section counts as 0. */
data class BackupPreview(
    val version: Int,
    val addonCount: Int,
    val watchlistCount: Int,
    val playbackCount: Int,
    val customListCount: Int,
    val customListItemCount: Int,
)
