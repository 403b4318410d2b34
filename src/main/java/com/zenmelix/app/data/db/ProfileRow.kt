/*
 * Room row for one profile, keyed by id; is_default flags the default profile and created_at
 * orders profile lists.
 */
package com.zenmelix.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class ProfileRow(
    @PrimaryKey val id: String,
    val name: String,
    val avatarKey: String,
    @ColumnInfo(name = "is_default") val isDefault: Boolean,
    @ColumnInfo(name = "created_at") val createdAtMs: Long,
)
