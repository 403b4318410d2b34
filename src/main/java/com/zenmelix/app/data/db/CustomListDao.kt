/*
 * Room DAO over custom_lists and custom_list_items. Most methods take a profileId whose default,
 * CurrentProfile.id, is read on each call, so they act on whichever profile is active at that
 * moment. Lists are read oldest first by createdAt. Items are read newest first by addedAt. The
 * observe methods return Flows that emit again whenever their tables change.
 */
package com.zenmelix.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomListDao {
    @Query("SELECT * FROM custom_lists WHERE profileId = :profileId ORDER BY createdAt ASC")
    suspend fun getLists(profileId: String = CurrentProfile.id): List<CustomList>

    @Query("SELECT * FROM custom_lists WHERE profileId = :profileId ORDER BY createdAt ASC")
    fun observeLists(profileId: String = CurrentProfile.id): Flow<List<CustomList>>

    @Query("SELECT * FROM custom_list_items WHERE profileId = :profileId ORDER BY addedAt DESC")
    suspend fun getAllItems(profileId: String = CurrentProfile.id): List<CustomListItem>

    /**
     * Emits the ids of every list in the profile that holds this itemKey, or an empty list when
     * none do.
     */
    @Query("SELECT listId FROM custom_list_items WHERE profileId = :profileId AND itemKey = :itemKey")
    fun observeListsContaining(itemKey: String, profileId: String = CurrentProfile.id): Flow<List<String>>

    /**
     * Same lookup as above, but it matches on type and metaId instead of itemKey.
     */
    @Query("SELECT listId FROM custom_list_items WHERE profileId = :profileId AND type = :type AND metaId = :metaId")
    fun observeListsContainingMeta(type: String, metaId: String, profileId: String = CurrentProfile.id): Flow<List<String>>

    /**
     * COUNT always yields one row, so an empty or unknown list emits 0 rather than nothing.
     */
    @Query("SELECT COUNT(*) FROM custom_list_items WHERE listId = :listId AND profileId = :profileId")
    fun observeItemCount(listId: String, profileId: String = CurrentProfile.id): Flow<Int>

    @Query("SELECT * FROM custom_list_items WHERE listId = :listId AND profileId = :profileId ORDER BY addedAt DESC")
    fun observeItems(listId: String, profileId: String = CurrentProfile.id): Flow<List<CustomListItem>>

    /**
     * REPLACE acts on the (id, profileId) key. Saving id "a" for profile P overwrites only P's
     * "a", never another profile's.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertList(list: CustomList)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLists(lists: List<CustomList>)

    /**
     * Scoped to the current profile, so only that profile's list with this id is renamed.
     */
    @Query("UPDATE custom_lists SET name = :name WHERE id = :id AND profileId = :profileId")
    suspend fun renameList(id: String, name: String, profileId: String = CurrentProfile.id)

    /**
     * Deletes only the list row. Its rows in custom_list_items are removed separately through
     * deleteItemsByList.
     */
    @Query("DELETE FROM custom_lists WHERE id = :id AND profileId = :profileId")
    suspend fun deleteList(id: String, profileId: String = CurrentProfile.id)

    @Query("DELETE FROM custom_lists WHERE profileId = :profileId")
    suspend fun clearLists(profileId: String = CurrentProfile.id)

    // Per-profile variants that take an explicit profile id rather than the
    // current one.
    @Query("DELETE FROM custom_lists WHERE profileId = :profileId")
    suspend fun deleteListsForProfile(profileId: String)

    /**
     * Removes every item of the given profile across all of its lists.
     */
    @Query("DELETE FROM custom_list_items WHERE profileId = :profileId")
    suspend fun deleteItemsForProfile(profileId: String)

    @Query("DELETE FROM custom_list_items WHERE listId = :listId AND profileId = :profileId")
    suspend fun deleteItemsByList(listId: String, profileId: String = CurrentProfile.id)

    /**
     * REPLACE means re-adding an existing item overwrites its stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addItem(item: CustomListItem)

    /**
     * IGNORE skips any row that collides with an existing one, so a bulk insert keeps the stored
     * fields of items already present.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertItems(items: List<CustomListItem>)

    @Query("DELETE FROM custom_list_items WHERE listId = :listId AND itemKey = :itemKey AND profileId = :profileId")
    suspend fun removeItem(listId: String, itemKey: String, profileId: String = CurrentProfile.id)

    /**
     * Deletes every row in the list that shares this type and metaId, which may be more than one.
     */
    @Query("DELETE FROM custom_list_items WHERE listId = :listId AND type = :type AND metaId = :metaId AND profileId = :profileId")
    suspend fun removeItemByMeta(listId: String, type: String, metaId: String, profileId: String = CurrentProfile.id)

    @Query("DELETE FROM custom_list_items WHERE profileId = :profileId")
    suspend fun clearAllItems(profileId: String = CurrentProfile.id)

    /**
     * Returns null when the given profile has no list with this id.
     */
    @Query("SELECT * FROM custom_lists WHERE id = :id AND profileId = :profileId LIMIT 1")
    suspend fun getList(id: String, profileId: String = CurrentProfile.id): CustomList?
}
