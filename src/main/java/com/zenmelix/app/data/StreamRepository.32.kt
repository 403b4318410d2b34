package com.zenmelix.app.data

import com.zenmelix.app.data.db.CustomList
import com.zenmelix.app.data.db.CustomListItem
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.data.db.PlaybackState
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository {

    /**
     * Validates a backup document and turns its JSON sections into a [ParsedBackup].
     * Any malformed, oversized or inconsistent section throws [IllegalArgumentException].
     */
    private fun parseBackup(json: String): ParsedBackup {
        // The limit counts UTF-8 bytes, not chars, so non-ASCII text uses it up faster; the check
        // runs before JSONObject parses anything. 10 * 1024 * 1024 = 10,485,760 bytes.
        if (json.toByteArray(Charsets.UTF_8).size > 10 * 1024 * 1024) throw IllegalArgumentException("Backup exceeds the 10 MiB safety limit.")
        val root = JSONObject(json)
        require(root.opt("format") as? String == "plavio-backup") { "Not a Plavio backup file." }
        val versionNumber = root.opt("version") as? Number ?: throw IllegalArgumentException("Backup version is missing or invalid.")
        val version = versionNumber.toInt()
        // Rejects fractional versions: 2.5 truncates to 2, but 2.0 != 2.5, so only whole values 1
        // or 2 pass.
        require(version in 1..2 && versionNumber.toDouble() == version.toDouble()) { "This backup version is not supported." }
        // A settings value that exists but is not an object is an error; an absent one yields null
        // settings.
        val settingsObject = if (root.has("settings")) root.get("settings") as? JSONObject ?: throw IllegalArgumentException("Backup settings must be an object.") else null
        // The count is checked before iterating, so a huge settings object fails fast.
        require((settingsObject?.length() ?: 0) <= 2_000) { "Too many settings in backup." }
        val settings = settingsObject?.let { raw ->
            buildMap {
                // The 120-char key limit applies to every key, including ones later skipped as
                // secret, so an overlong secret key still fails the whole backup.
                raw.keys().forEach { key ->
                    require(key.length <= 120)
                    if (!isSecretPreference(key)) {
                        // A JSON null keeps the key with a null value. Arrays must hold only
                        // strings and become a Set, so duplicate entries collapse. Nested objects
                        // and other number types are rejected.
                        put(key, when (val value = raw.get(key)) {
                            JSONObject.NULL -> null
                            is JSONArray -> (0 until value.length()).also { require(value.length() <= 1_000) }.map { index -> value.get(index) as? String ?: throw IllegalArgumentException("Failed requirement.") }.toSet()
                            is String -> value.also { require(it.length <= 32_768) }
                            is Boolean, is Int, is Long, is Double -> value
                            else -> throw IllegalArgumentException("Invalid setting value for $key.")
                        })
                    }
                }
            }
        }
        val addons = parseBackupArray(root, "addons")?.map { o ->
            val id = o.parseBackupStr("id", maxLength = 300)!!
            val sourceUrl = o.parseBackupStr("baseUrl", maxLength = 8_192)!!.also { require(isHttpUrl(it)) { "Addon URL must be an HTTP(S) URL." } }
            // An addon flagged this way keeps only a placeholder URL and is always imported
            // disabled, whatever "enabled" says.
            val encryptedUrlRequired = o.parseBackupBool("encryptedUrlRequired", false)
            InstalledAddon(
                id = id, name = o.parseBackupStr("name", maxLength = 512)!!,
                version = o.parseBackupStr("version", false, 128) ?: "",
                description = o.parseBackupStr("description", false, 4_096) ?: "",
                baseUrl = if (encryptedUrlRequired) lockedAddonUrlPlaceholder(sourceUrl) else safeBackupUrl(sourceUrl),
                types = o.parseBackupStr("types", false, 1_000) ?: "",
                resources = o.parseBackupStr("resources", false, 1_000) ?: "catalog,meta,stream",
                preinstalled = o.parseBackupBool("preinstalled", false),
                enabled = o.parseBackupBool("enabled", true) && !encryptedUrlRequired,
                configurable = o.parseBackupBool("configurable", false),
                showOnHome = o.parseBackupBool("showOnHome", true),
                logoUrl = o.parseBackupStr("logoUrl", false, 8_192)?.let { safeAddonAuxUrl(it) }.orEmpty(),
                sortOrder = o.parseBackupNum("sortOrder", 0L).toInt(),
                starred = o.parseBackupBool("starred", false),
                addedAt = o.parseBackupNum("addedAt", 0L),
            )
        }?.also { require(it.map(InstalledAddon::id).distinct().size == it.size) { "Duplicate addon ids." } }
        val watchlist = parseBackupArray(root, "watchlist")?.map { o -> WatchlistItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), o.parseBackupNum("addedAt", 0L), o.parseBackupOptionalUrl("logo")) }?.also { require(it.map(WatchlistItem::key).distinct().size == it.size) { "Duplicate watchlist keys." } }
        val favorites = parseBackupArray(root, "favorites")?.map { o -> FavoriteItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), o.parseBackupNum("addedAt", 0L), o.parseBackupOptionalUrl("logo")) }?.also { require(it.map(FavoriteItem::key).distinct().size == it.size) { "Duplicate favorite keys." } }
        val statuses = parseBackupArray(root, "plavioStatuses")?.map { o ->
            val status = o.parseBackupStr("status", maxLength = 40)!!
            // Unknown status strings fail the import instead of being stored.
            require(status in PlavioStatuses.ALL) { "Invalid Plavio status '$status'." }
            TitleStatusItem(o.parseBackupStr("key", maxLength = 1_024)!!, o.parseBackupStr("addonId", false, 300) ?: "", o.parseBackupStr("type", false, 80) ?: "", o.parseBackupStr("metaId", false, 1_024) ?: "", o.parseBackupStr("name", false, 512) ?: "", o.parseBackupOptionalUrl("poster"), status, o.parseBackupNum("updatedAt", 0L), o.parseBackupOptionalUrl("logo"))
        }?.also { require(it.map(TitleStatusItem::key).distinct().size == it.size) { "Duplicate Plavio status keys." } }
        val playback = parseBackupArray(root, "playback")?.map { o ->
            PlaybackState(
                key = o.parseBackupStr("key", maxLength = 1_024)!!, title = o.parseBackupStr("title", false, 512) ?: "",
                poster = o.parseBackupOptionalUrl("poster"), videoId = o.parseBackupStr("videoId", false, 1_024) ?: "",
                // A stream URL that is not HTTP(S) is dropped rather than rejected.
                streamUrl = safeBackupUrl((o.parseBackupStr("streamUrl", false, 8_192) ?: "").let { raw -> if (raw.isBlank() || isHttpUrl(raw)) raw else "" }), positionMs = o.parseBackupNum("positionMs", 0L), durationMs = o.parseBackupNum("durationMs", 0L),
                imdbId = o.parseBackupStr("imdbId", false, 256),
                season = o.parseBackupNum("season", 0L).toInt(),
                episode = o.parseBackupNum("episode", 0L).toInt(),
                seriesName = o.parseBackupStr("seriesName", false, 512),
                episodeTitle = o.parseBackupStr("episodeTitle", false, 512),
                metaId = o.parseBackupStr("metaId", false, 1_024),
                streamAddonId = o.parseBackupStr("streamAddonId", false, 300),
                streamName = o.parseBackupStr("streamName", false, 512),
                streamTitle = o.parseBackupStr("streamTitle", false, 1_024),
                streamQuality = o.parseBackupStr("streamQuality", false, 64),
                logo = o.parseBackupOptionalUrl("logo"), updatedAt = o.parseBackupNum("updatedAt", 0L),
                episodeIdsJson = o.parseBackupStr("episodeIdsJson", false, 64 * 1024),
                remoteProgressPct = if (o.has("remoteProgressPct") && !o.isNull("remoteProgressPct")) o.optInt("remoteProgressPct") else null,
                importSource = o.parseBackupStr("importSource", false, 32),
            )
        }?.also {
            require(it.map(PlaybackState::key).distinct().size == it.size) { "Duplicate playback keys." }
            // Zero is allowed for position and duration; only negative values fail.
            require(it.none { state -> state.positionMs < 0 || state.durationMs < 0 }) { "Invalid playback position." }
        }
        val customLists = parseBackupArray(root, "customLists")?.map { o ->
            CustomList(
                id = o.parseBackupStr("id", maxLength = 300)!!, name = o.parseBackupStr("name", maxLength = 256)!!,
                createdAt = o.parseBackupNum("createdAt", 0L),
            )
        }?.also { require(it.map(CustomList::id).distinct().size == it.size) { "Duplicate custom list ids." } }
        val customListItems = parseBackupArray(root, "customListItems")?.map { o ->
            CustomListItem(
                listId = o.parseBackupStr("listId", maxLength = 300)!!, itemKey = o.parseBackupStr("itemKey", maxLength = 1_024)!!,
                addonId = o.parseBackupStr("addonId", false, 300) ?: "", type = o.parseBackupStr("type", false, 80) ?: "",
                metaId = o.parseBackupStr("metaId", false, 1_024) ?: "", name = o.parseBackupStr("name", false, 512) ?: "",
                poster = o.parseBackupOptionalUrl("poster"), addedAt = o.parseBackupNum("addedAt", 0L),
                logo = o.parseBackupOptionalUrl("logo"),
            )
        }?.also { require(it.map { item -> item.listId to item.itemKey }.distinct().size == it.size) { "Duplicate custom-list items." } }
        // Version 1 may omit custom-list data. Version 2 must carry both sections, even if they
        // are empty.
        if (version >= 2) require(customLists != null && customListItems != null) { "Version 2 backup is missing custom-list data." }
        // Every item's listId must match a list id. This is only checked when both sections are
        // present, so a version 1 file with items but no lists passes.
        if (customListItems != null && customLists != null) require(customListItems.all { item -> customLists.any { it.id == item.listId } }) { "A custom-list item references a missing list." }
        // This runs after the typed parsing above, so anything it throws still aborts the import
        // before a result is returned.
        listOf("addons", "watchlist", "playback", "customLists", "customListItems").forEach { if (root.has(it)) parseBackupSection(root, it) }
        val rawKeys = if (root.has("api_keys")) (root.get("api_keys") as? JSONObject ?: throw IllegalArgumentException("Backup api_keys must be an object.")) else null
        val keys = rawKeys?.let { keysObject ->
            buildMap {
                // Blank or missing values are skipped, so such a provider is absent from the map
                // rather than mapped to "".
                keysObject.keys().forEach { provider ->
                    val value = keysObject.optString(provider, "")
                    if (value.isNotBlank()) put(provider, value)
                }
            }
        }
        // The limit is 4,000,000 chars of the string as stored in the JSON.
        val profilePhoto = if (root.has("profilePhoto")) (root.get("profilePhoto") as? String ?: throw IllegalArgumentException("Invalid 'profilePhoto'.")).also { require(it.length <= 4_000_000) { "Profile photo in backup is too large." } } else null
        val addonUrls = if (root.has("addonUrls")) {
            val urlsObj = root.get("addonUrls") as? JSONObject ?: throw IllegalArgumentException("Backup addonUrls must be an object.")
            require(urlsObj.length() <= 1_000) { "Too many addon URLs in backup." }
            buildMap {
                urlsObj.keys().forEach { addonId ->
                    require(addonId.isNotBlank() && addonId.length <= 300) { "Invalid addon id in addonUrls." }
                    val obj = urlsObj.get(addonId) as? JSONObject ?: throw IllegalArgumentException("Invalid addonUrls entry.")
                    val baseUrl = obj.optString("baseUrl")
                    // A missing baseUrl reads as "" and fails the non-blank check, so every entry
                    // needs a real HTTP(S) URL of at most 8,192 chars.
                    require(baseUrl.isNotBlank() && baseUrl.length <= 8_192 && isHttpUrl(baseUrl)) { "Invalid addon URL in addonUrls." }
                    // A missing "enabled" defaults to true.
                    put(addonId, PortableAddonUrlConfig(baseUrl, obj.optBoolean("enabled", true)))
                }
            }
        } else null
        // A null section means the key was absent from the backup, which differs from a present
        // but empty array.
        return ParsedBackup(version, settings, addons, watchlist, playback, customLists, customListItems, keys, profilePhoto, favorites, statuses, addonUrls)
    }

}
