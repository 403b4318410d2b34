package com.zenmelix.app.data

import android.content.Context
import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.CustomListItem
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import kotlinx.coroutines.flow.Flow

/**
 * The addon, watchlist and favorites flows are exposed exactly as passed in; this class neither
 * collects nor transforms them.
 */
class StreamRepository(
    context: Context,
    val addons: Flow<List<InstalledAddon>>,
    val watchlist: Flow<List<WatchlistItem>>,
    val favorites: Flow<List<FavoriteItem>>,
) {

    /**
     * The context is a plain constructor parameter, not a property, so building this store is its
     * only use. Each repository instance creates its own SettingsStore.
     */
    val settings = SettingsStore(context)

    // Sections read from a backup file; every section may be absent.
    private data class ParsedBackup(
        val version: Int,
        val settings: Map<String, Any?>?,
        val addons: List<InstalledAddon>?,
        val watchlist: List<WatchlistItem>?,
        val playback: List<PlaybackState>?,
        val lists: List<CustomList>?,
        val listItems: List<CustomListItem>?,
        val apiKeys: Map<String, String>?,
        val profilePhotoBase64: String? = null,
        val favorites: List<FavoriteItem>? = null,
        val plavioStatuses: List<TitleStatusItem>? = null,
        val addonUrls: Map<String, PortableAddonUrlConfig>? = null,
    )
}
