package com.zenmelix.app.ui.nav

import android.util.Base64
import kotlin.text.Charsets

/**
 * Navigation route constants + helpers for building parameterised paths.
 * Values that could contain slashes or spaces are URL-safe base64-encoded
 * so they survive as a single nav-argument segment.
 */
object Routes {
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val SEARCH = "search"
    const val CATALOG = "catalog/{addonId}/{type}/{catalogId}"
    const val DETAIL = "detail/{addonId}/{type}/{metaId}"
    const val WATCHLIST = "watchlist"
    const val SETTINGS = "settings"
    const val LIVE = "live"
    const val ADDONS = "addons"
    const val PLAYER = "player"
    const val TRAILER_PLAYER = "trailer_player"
    const val PROFILES = "profiles"
    const val ACCOUNT = "account"
    const val LIBRARY = "library"
    const val LISTS = "lists"
    const val LIST_DETAIL = "list_detail/{listId}"
    const val DOWNLOADS = "downloads"
    const val PLAYBACK_SETTINGS = "playback_settings"
    const val SUBTITLE_SETTINGS = "subtitle_settings"
    const val NOTIFICATIONS_SETTINGS = "notifications_settings"
    const val APPEARANCE_SETTINGS = "appearance_settings"
    const val STREAMS_SETTINGS = "streams_settings"
    const val INTEGRATIONS = "integrations"
    const val FEEDBACK = "feedback"
    const val ABOUT = "about"
    const val LICENSES = "licenses"
    const val BACKUP = "backup"
    const val TV_ADDON_SETUP = "tv_addon_setup"

    // An empty addonId (title links, notifications) would leave an empty segment that no route
    // matches: "~" stands in, and dec() gives "" back for it, since it is outside the alphabet.
    fun detail(addonId: String, type: String, metaId: String): String =
        "detail/${enc(addonId).ifEmpty { "~" }}/${enc(type)}/${enc(metaId)}"

    fun catalog(addonId: String, type: String, catalogId: String): String =
        "catalog/${enc(addonId)}/${enc(type)}/${enc(catalogId)}"

    /**
     * listId is not encoded, so this stays one segment only while listId has no '/' or '?'.
     */
    fun listDetail(listId: String): String =
        "list_detail/$listId"

    const val SPLASH = "splash"

    const val ACTOR = "actor/{personId}?name={name}"
    fun actor(personId: Int, name: String?): String {
        val base = "actor/$personId"
        // A null or blank name leaves out the query part, so the route is just "actor/<id>".
        return if (name.isNullOrBlank()) base else "$base?name=${enc(name)}"
    }

    /**
     * URL-safe base64 uses '-' and '_' instead of '+' and '/', with no '=' padding and no line
     * breaks, e.g. "ab" becomes "YWI" rather than "YWI=".
     */
    private fun enc(s: String): String =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Must use the same flags as enc; input that is not valid base64 throws
     * IllegalArgumentException.
     */
    fun dec(s: String): String =
        String(Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
}
