package com.zenmelix.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows each itemKey once per list in each profile, and deleting the parent list
 * also deletes its items through the cascade.
 */
@Entity(
    tableName = "custom_list_items",
    primaryKeys = ["listId", "itemKey", "profileId"],
    // Index on (listId, addedAt) for per-list lookups ordered by insertion time.
    indices = [Index("listId", "addedAt")],
    foreignKeys = [ForeignKey(
        entity = CustomList::class,
        parentColumns = ["id", "profileId"],
        childColumns = ["listId", "profileId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class CustomListItem(
    val listId: String,
    val itemKey: String,
    val addonId: String,
    val type: String,
    val metaId: String,
    val name: String,
    val poster: String?,
    val addedAt: Long,
    val logo: String? = null,
    val profileId: String = CurrentProfile.id
)
