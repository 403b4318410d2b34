/*
 * Named list row. The key pairs id with profile, so profiles may reuse ids.
 */
package com.zenmelix.app.data.db

import androidx.room.Entity

@Entity(tableName = "custom_lists", primaryKeys = ["id", "profileId"])
data class CustomList(
    val id: String,
    val name: String,
    val createdAt: Long,
    val profileId: String = CurrentProfile.id
)
