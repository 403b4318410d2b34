/*
 * Turns the repository's stored data into one JSON backup string on the IO dispatcher and returns
 * it wrapped in a Result. A nullable set of category names picks the sections. Null writes every
 * default section, while a non-null set writes only the categories it names. Values come from the
 * settings preferences and the database DAOs. The url and setting helpers run over them before
 * each value goes into the root object. The finished string is checked against a byte-size limit
 * before it is returned as success.
 */
package com.zenmelix.app.data

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Must be called from a coroutine, and it switches to Dispatchers.IO itself for the preference and
 * DAO reads. includePrivateAddonUrls has an effect only when the addons category is also included.
 */
internal suspend fun StreamRepository.buildBackupJson(
    enabledCategories: Set<String>?,
    includePrivateAddonUrls: Boolean,
): Result<String> = withContext(Dispatchers.IO) {
    // Each flag is true when enabledCategories is null. For example, null makes all five true,
    // while setOf("addons") makes only includeAddons true.
    val includeSettings = enabledCategories?.contains("settings") ?: true
    val includeAddons = enabledCategories?.contains("addons") ?: true
    val includeWatchlist = enabledCategories?.contains("watchlist") ?: true
    val includeWatchHistory = enabledCategories?.contains("watch_history") ?: true
    val includeCustomLists = enabledCategories?.contains("custom_lists") ?: true
    // The header fields name the format and schema version 2, and exportedAt holds wall-clock
    // milliseconds taken at build time. coverage is a fixed string that stays the same whichever
    // categories are selected.
    val root = JSONObject().apply {
        put("format", "plavio-backup")
        put("version", 2)
        put("exportedAt", System.currentTimeMillis())
        put("appVersion", "0.14.12")
        put(
            "coverage",
            "settings,addons,watchlist,favorites,plavioStatuses,playback,customLists; downloads excluded",
        )
        if (includeSettings) {
            val settingsJson = JSONObject()
            // Keys for which isSecretPreference returns true are skipped. Strings go through
            // safeBackupSetting and sets become arrays of their toString values. Values of any
            // other type match no branch and are not written.
            settings.exportAllPrefs().forEach { (key, value) ->
                if (isSecretPreference(key)) return@forEach
                when (value) {
                    is Boolean, is Int, is Long, is Float, is Double -> settingsJson.put(key, value)
                    is String -> settingsJson.put(key, safeBackupSetting(key, value))
                    is Set<*> -> settingsJson.put(key, JSONArray(value.map { it.toString() }))
                    // JSONObject.NULL is used because putting a plain null would remove the key,
                    // so a null preference still shows up as an explicit null entry.
                    null -> settingsJson.put(key, JSONObject.NULL)
                }
            }
            put("settings", settingsJson)
            // The profile photo itself is shipped base64-encoded under its own key.
            if (settings.profileAvatar == "photo") {
                // When readProfilePhotoBytes returns null, no profilePhoto key is written, even
                // though the avatar setting says photo.
                settings.readProfilePhotoBytes()?.let { bytes ->
                    put("profilePhoto", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            }
        }
        // Unlike the other categories, api_keys is opt-in. It is written only when the set is
        // non-null and names it, so a null set leaves it out.
        if (enabledCategories?.contains("api_keys") == true) {
            val apiKeys = JSONObject()
            settings.exportApiKeysForBackup().forEach { (key, value) -> apiKeys.put(key, value) }
            put("api_keys", apiKeys)
        }
        // addonUrls is left out entirely when exportPortableAddonUrls yields no entries, so an
        // empty object never appears.
        if (includePrivateAddonUrls && includeAddons) {
            val urls = JSONObject()
            exportPortableAddonUrls().forEach { (id, descriptor) ->
                urls.put(id, JSONObject().put("baseUrl", descriptor.baseUrl).put("enabled", descriptor.enabled))
            }
            if (urls.length() > 0) put("addonUrls", urls)
        }
        // Every installed addon row is written, with its baseUrl passed through
        // safeAddonBackupUrl. The encryptedUrlRequired marker appears only when
        // addonNeedsEncryptedUrl is true, and is absent rather than false otherwise.
        if (includeAddons) put("addons", JSONArray(db.addonDao().getAll().map { addon ->
            val encrypted = addonNeedsEncryptedUrl(addon.baseUrl)
            JSONObject().apply {
                put("id", addon.id)
                put("name", addon.name)
                put("version", addon.version)
                put("description", addon.description)
                put("baseUrl", safeAddonBackupUrl(addon.baseUrl))
                if (encrypted) put("encryptedUrlRequired", true)
                put("types", addon.types)
                put("resources", addon.resources)
                put("preinstalled", addon.preinstalled)
                put("enabled", addon.enabled)
                put("configurable", addon.configurable)
                put("showOnHome", addon.showOnHome)
                put("logoUrl", safeAddonAuxUrl(addon.logoUrl))
                put("sortOrder", addon.sortOrder)
                put("starred", addon.starred)
                put("addedAt", addon.addedAt)
            }
        }))
        // This one flag also governs the favorites and title-status arrays below. In every entry,
        // poster and logo go through safeBackupUrl only when non-null and are otherwise written as
        // JSON null.
        if (includeWatchlist) {
            put("watchlist", JSONArray(db.watchlistDao().getAll().map { item ->
                JSONObject()
                    .put("key", item.key)
                    .put("addonId", item.addonId)
                    .put("type", item.type)
                    .put("metaId", item.metaId)
                    .put("name", item.name)
                    .put("poster", item.poster?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("addedAt", item.addedAt)
                    .put("logo", item.logo?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
            }))
            put("favorites", JSONArray(db.favoriteDao().getAll().map { item ->
                JSONObject()
                    .put("key", item.key)
                    .put("addonId", item.addonId)
                    .put("type", item.type)
                    .put("metaId", item.metaId)
                    .put("name", item.name)
                    .put("poster", item.poster?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("addedAt", item.addedAt)
                    .put("logo", item.logo?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
            }))
            // Status rows carry updatedAt instead of addedAt, and status is copied straight from
            // the DAO row.
            put("plavioStatuses", JSONArray(db.titleStatusDao().getAll().map { item ->
                JSONObject()
                    .put("key", item.key)
                    .put("addonId", item.addonId)
                    .put("type", item.type)
                    .put("metaId", item.metaId)
                    .put("name", item.name)
                    .put("poster", item.poster?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("status", item.status)
                    .put("updatedAt", item.updatedAt)
                    .put("logo", item.logo?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
            }))
        }
        if (includeWatchHistory) {
            // Unlike poster and logo, streamUrl goes through safeBackupUrl with no null check.
            // Each nullable field is mapped to JSON null, so every key is present in every
            // playback entry.
            put("playback", JSONArray(db.playbackDao().getAll().map { state ->
                JSONObject()
                    .put("key", state.key)
                    .put("title", state.title)
                    .put("poster", state.poster?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("videoId", state.videoId)
                    .put("streamUrl", safeBackupUrl(state.streamUrl))
                    .put("positionMs", state.positionMs)
                    .put("durationMs", state.durationMs)
                    .put("imdbId", state.imdbId ?: JSONObject.NULL)
                    .put("season", state.season)
                    .put("episode", state.episode)
                    .put("updatedAt", state.updatedAt)
                    .put("seriesName", state.seriesName ?: JSONObject.NULL)
                    .put("episodeTitle", state.episodeTitle ?: JSONObject.NULL)
                    .put("metaId", state.metaId ?: JSONObject.NULL)
                    .put("streamAddonId", state.streamAddonId ?: JSONObject.NULL)
                    .put("streamName", state.streamName ?: JSONObject.NULL)
                    .put("streamTitle", state.streamTitle ?: JSONObject.NULL)
                    .put("streamQuality", state.streamQuality ?: JSONObject.NULL)
                    .put("logo", state.logo?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("episodeIdsJson", state.episodeIdsJson ?: JSONObject.NULL)
                    .put("remoteProgressPct", state.remoteProgressPct ?: JSONObject.NULL)
                    .put("importSource", state.importSource ?: JSONObject.NULL)
            }))
        }
        if (includeCustomLists) {
            // Lists and their items are written as two flat arrays. An item is tied to its list
            // only by its listId matching a list's id.
            put("customLists", JSONArray(db.customListDao().getLists().map { list ->
                JSONObject()
                    .put("id", list.id)
                    .put("name", list.name)
                    .put("createdAt", list.createdAt)
            }))
            put("customListItems", JSONArray(db.customListDao().getAllItems().map { item ->
                JSONObject()
                    .put("listId", item.listId)
                    .put("itemKey", item.itemKey)
                    .put("addonId", item.addonId)
                    .put("type", item.type)
                    .put("metaId", item.metaId)
                    .put("name", item.name)
                    .put("poster", item.poster?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
                    .put("addedAt", item.addedAt)
                    .put("logo", item.logo?.let { v -> safeBackupUrl(v) } ?: JSONObject.NULL)
            }))
        }
    }.toString()
    // The limit is 10 * 1024 * 1024 = 10485760 bytes, counted on the UTF-8 encoding, so multi-byte
    // characters count more than once. Exceeding it returns Result.failure with an
    // IllegalArgumentException.
    if (root.toByteArray(Charsets.UTF_8).size > 10485760) {
        // The labelled return leaves the withContext block with a failure value, so the caller
        // gets a Result instead of a thrown exception, and the oversized string is not returned.
        return@withContext Result.failure(IllegalArgumentException("Backup exceeds the 10 MiB safety limit."))
    }
    // toString on JSONObject yields compact JSON with no indentation, so the size checked above is
    // exactly the size handed to the caller.
    Result.success(root)
}
