/*
 * Restores a parsed backup into the local database and preferences. Each section is applied only
 * when it is non-null, so a missing section keeps the current data while an empty one clears its
 * table.
 */
package com.zenmelix.app.data

/** Replaces each table present in the backup, clears the caches, then imports settings and API keys. */
internal suspend fun StreamRepository.importParsedBackup(parsed: StreamRepository.ParsedBackup) {
    parsed.addons?.let { server ->
        db.addonDao().clearAll()
        server.forEach { db.addonDao().upsert(it) }
    }
    parsed.watchlist?.let { server ->
        db.watchlistDao().clearAll()
        server.forEach { db.watchlistDao().upsert(it) }
    }
    parsed.favorites?.let { server ->
        db.favoriteDao().clearAll()
        server.forEach { db.favoriteDao().upsert(it) }
    }
    parsed.plavioStatuses?.let { server ->
        db.titleStatusDao().clearAll()
        server.forEach { db.titleStatusDao().upsert(it) }
    }
    parsed.playback?.let { server ->
        db.playbackDao().clearAll()
        server.forEach { db.playbackDao().upsert(it) }
    }
    parsed.lists?.let { server ->
        db.customListDao().clearAllItems()
        db.customListDao().clearLists()
        if (server.isNotEmpty()) db.customListDao().insertLists(server)
        // If the backup has lists but no item section, the lists are restored with no items.
        val items = parsed.listItems.orEmpty()
        if (items.isNotEmpty()) db.customListDao().insertItems(items)
    } ?: parsed.listItems?.let { server ->
        // Backup without lists: replace the list items only.
        db.customListDao().clearAllItems()
        if (server.isNotEmpty()) db.customListDao().insertItems(server)
    }
    // These two caches are cleared on every import, whether or not any backup section was present.
    db.subtitleCacheDao().clearAll()
    db.catalogCacheDao().clearAll()
    parsed.settings?.let { settings.importAllPrefs(it) }
    parsed.apiKeys?.let { settings.importApiKeysFromBackup(it) }
}
