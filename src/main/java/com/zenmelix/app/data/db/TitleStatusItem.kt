/*
 * Stores one status entry per title and profile; the composite primary key lets each profile hold
 * its own row for the same key.
 */
package com.zenmelix.app.data.db

import androidx.room.Entity

@Entity(tableName = "title_status", primaryKeys = ["profileId", "key"])
data class TitleStatusItem(
    val key: String,
    val addonId: String,
    val type: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val status: String,
    val updatedAt: Long,
    val logo: String? = null,
    val profileId: String = CurrentProfile.id,
)
