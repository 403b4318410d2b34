/*
 * Wraps the list DAO so callers get flows for lists, items, counts and membership, plus suspend
 * write calls that run on the IO dispatcher. Before handing rows to the DAO, writes trim and cap
 * names, generate ids and timestamps, and build composite item keys. Of all the methods, only
 * deleteList takes the mutex.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.AppDatabase
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.CustomListDao
import com.zenmelix.app.data.db.CustomListItem
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads/writes user-defined lists in the app database. Item keys are
 * `addonId|type|metaId`, so the same title from different addons stays distinct.
 */
class CustomListsRepository(private val db: AppDatabase) {

    /**
     * Locked only in deleteList, so two deletions cannot interleave their item and list removals.
     */
    private val writeMutex = Mutex()
    /**
     * The getter asks the database for the DAO on every access rather than storing a reference.
     */
    private val dao: CustomListDao get() = db.customListDao()

    /**
     * Assigned at construction, so the DAO is requested as soon as the repository is created.
     */
    val lists: Flow<List<CustomList>> = dao.observeLists()

    fun observeItems(listId: String): Flow<List<CustomListItem>> = dao.observeItems(listId)
    fun observeItemCount(listId: String): Flow<Int> = dao.observeItemCount(listId)
    fun observeListsContaining(itemKey: String): Flow<List<String>> = dao.observeListsContaining(itemKey)

    suspend fun getList(id: String): CustomList? =
        withContext(Dispatchers.IO) { dao.getList(id) }

    suspend fun createList(name: String): String = withContext(Dispatchers.IO) {
        // Trimming comes before the 60-character cap, so "  Watch later  " becomes "Watch later".
        // Whitespace-only input makes require throw IllegalArgumentException.
        val trimmed = name.trim().take(60)
        require(trimmed.isNotEmpty()) { "List name must not be empty" }
        // The random UUID string is both stored and returned as the new list's id.
        val id = UUID.randomUUID().toString()
        dao.upsertList(CustomList(id = id, name = trimmed, createdAt = System.currentTimeMillis()))
        id
    }

    suspend fun renameList(id: String, name: String): Unit = withContext(Dispatchers.IO) {
        val trimmed = name.trim().take(60)
        require(trimmed.isNotEmpty()) { "List name must not be empty" }
        dao.renameList(id, trimmed)
    }

    /** Delete a list and its items while holding the write mutex. */
    suspend fun deleteList(id: String): Unit = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            // Item rows are removed before the list row itself.
            dao.deleteItemsByList(id)
            dao.deleteList(id)
        }
    }

    suspend fun addToList(
        listId: String,
        addonId: String,
        type: String,
        metaId: String,
        name: String,
        poster: String?,
    ): Unit = withContext(Dispatchers.IO) {
        // For example, addon "a", type "movie" and metaId "tt1" give the key "a|movie|tt1".
        val key = itemKey(addonId, type, metaId)
        dao.addItem(CustomListItem(
            listId = listId, itemKey = key, addonId = addonId,
            type = type, metaId = metaId, name = name,
            poster = poster, addedAt = System.currentTimeMillis(),
        ))
    }

    suspend fun removeFromList(listId: String, itemKey: String): Unit = withContext(Dispatchers.IO) {
        dao.removeItem(listId, itemKey)
    }

    // Matches items by type and metaId, regardless of the source addon.
    fun observeListsContainingMeta(type: String, metaId: String): Flow<List<String>> =
        dao.observeListsContainingMeta(type, metaId)

    /**
     * Counterpart to observeListsContainingMeta: the item is matched by type and metaId instead of
     * the full key.
     */
    suspend fun removeFromListByMeta(listId: String, type: String, metaId: String): Unit = withContext(Dispatchers.IO) {
        dao.removeItemByMeta(listId, type, metaId)
    }

    /**
     * Public so callers can build the same key for removeFromList and observeListsContaining.
     */
    fun itemKey(addonId: String, type: String, metaId: String) = "$addonId|$type|$metaId"
}
