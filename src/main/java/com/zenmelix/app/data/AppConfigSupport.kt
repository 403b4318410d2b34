package com.zenmelix.app.data

import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Рантайм-конфиг приложения. Один JSON-документ: адреса ВОРОТ (doors)
 * + опциональные анонс / minVersionCode / тумблеры. Здесь — только
 * ЧИСТЫЙ парс+валидация (без IO). URL-валидатор пропускает только https,
 * без userinfo/fragment и лишь на разрешённых хостах.
 *
 * Дисциплина: [parse] никогда не бросает (битый URL → null для конкретной
 * двери, а не для всей конфигурации; битый/не тот тумблер не парсится —
 * вызывающий пользуется своим дефолтным значением).
 */
object AppConfigSupport {

    /** Адрес pmeta по умолчанию, если конфиг его не задал. */
    const val DEFAULT_PMETA_DOOR = "https://meta.mediadoor.example"

    /** Адрес plaviohd по умолчанию, если конфиг его не задал. */
    const val DEFAULT_PLAVIOHD_DOOR = "https://hd.mediadoor.example"

    /** Адрес поиска по умолчанию, если конфиг его не задал. */
    const val DEFAULT_SEARCH_DOOR = "https://meta.mediadoor.example/search.json"

    const val SWITCH_DEBRID = "debrid"

    const val SWITCH_WARM_TRIGGERS = "warmTriggers"

    const val SWITCH_FEEDBACK = "feedback"

    const val SWITCH_SEARCH_INDEX = "searchIndex"

    data class Announcement(val id: String, val title: String, val body: String)

    data class AppConfigData(
        val pmetaDoor: String?,
        val plaviohdDoor: String?,
        val searchDoor: String?,
        val announcement: Announcement?,
        /** 0 = не задано. */
        val minVersionCode: Int,
        val switches: Map<String, Boolean>,
    )

    /** Пустой конфиг — без дверей, без анонса. */
    val EMPTY: AppConfigData = AppConfigData(null, null, null, null, 0, emptyMap())

    private val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Парсит JSON-документ рантайм-конфига. Никогда не бросает: любой битый
     * элемент просто становится null/дефолтом, а целиком невалидное тело
     * (не JSON-объект) → null, а не пустой [AppConfigData].
     */
    fun parse(body: String): AppConfigData? {
        // A document that is valid JSON but not an object makes jsonObject throw, which also ends
        // in null.
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            return null
        }
        // If "doors" is missing or not an object, all three doors are null and callers fall back
        // to the defaults.
        val doors = root["doors"] as? JsonObject
        return AppConfigData(
            pmetaDoor = parseDoor(doors, "pmeta"),
            plaviohdDoor = parseDoor(doors, "plaviohd"),
            searchDoor = parseDoor(doors, "search"),
            announcement = parseAnnouncement(root["announcement"]),
            minVersionCode = parseMinVersionCode(root["minVersionCode"]),
            switches = parseSwitches(root["switches"]),
        )
    }

    private fun parseDoor(doors: JsonObject?, key: String): String? =
        validDoorOrNull((doors?.get(key) as? JsonPrimitive)?.contentOrNull)

    private fun parseAnnouncement(element: JsonElement?): Announcement? {
        val obj = element as? JsonObject ?: return null
        // Все три поля обязательны и непустые.
        val id = obj.string("id") ?: return null
        val title = obj.string("title") ?: return null
        val body = obj.string("body") ?: return null
        return Announcement(id, title, body)
    }

    /**
     * Values are trimmed, and a blank value counts as missing.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }

    private fun parseMinVersionCode(element: JsonElement?): Int {
        val prim = element as? JsonPrimitive ?: return 0
        // A quoted number such as "42" is rejected here, because doubleOrNull would otherwise read
        // the string's content.
        if (prim.isString) return 0
        val num = prim.doubleOrNull ?: return 0
        // Only whole positive numbers count: 42 and 42.0 give 42, while 42.5, 0 and -3 give 0.
        // Values above Int.MAX_VALUE saturate to Int.MAX_VALUE in toInt().
        return if (num % 1.0 == 0.0 && num > 0) num.toInt() else 0
    }

    private fun parseSwitches(element: JsonElement?): Map<String, Boolean> {
        val obj = element as? JsonObject ?: return emptyMap()
        return obj.mapNotNull { (k, v) ->
            val prim = v as? JsonPrimitive
            // Without the isString check, booleanOrNull would also accept the string "true", so a
            // quoted flag is dropped and the caller's default applies.
            if (prim == null || prim.isString) return@mapNotNull null
            val bool = prim.booleanOrNull ?: return@mapNotNull null
            k to bool
        }.toMap()
    }

    /**
     * Валидирует один URL ворот. Возвращает нормализованный (без хвостового
     * `/`) URL, либо null если принять нельзя.
     */
    fun validDoorOrNull(raw: String?): String? {
        if (raw == null) return null
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val uri = try {
            URI(trimmed)
        } catch (e: Exception) {
            return null
        }
        if (!("https".equals(uri.scheme, ignoreCase = true))) return null
        if (uri.userInfo != null) return null
        if (uri.fragment != null) return null
        // URI leaves host null when the authority is not a plain server name, such as a name with
        // an underscore, so such URLs are rejected.
        val host = uri.host?.lowercase() ?: return null
        // The leading dot means a host like "xmediadoor.example" is not accepted as a subdomain.
        val allowed = host == "mediadoor.example" ||
            host.endsWith(".mediadoor.example") ||
            host == "metamirror.example"
        if (!allowed) return null
        return trimmed
    }

    /** Нормализованный pmeta-корень с фолбэком на канон. */
    fun pmetaDoor(data: AppConfigData): String = data.pmetaDoor ?: DEFAULT_PMETA_DOOR

    /** Нормализованный search-шлюз с фолбэком на канон. */
    fun searchDoor(data: AppConfigData): String = data.searchDoor ?: DEFAULT_SEARCH_DOOR

    /** pmeta-корень + `/manifest.json`. */
    fun pmetaManifestUrl(data: AppConfigData): String = "${pmetaDoor(data)}/manifest.json"

    /** Собирает `<door>?q=<query>` (или `&q=`, если у двери уже есть query). */
    fun searchUrl(door: String, query: String): String {
        val sep = if (door.contains('?')) "&" else "?"
        // Form encoding turns a space into '+', so "a b" becomes "q=a+b".
        val q = URLEncoder.encode(query, "UTF-8")
        return "$door${sep}q=$q"
    }

    /**
     * An absent switch, or one dropped as malformed, yields the caller's default.
     */
    fun switchEnabled(data: AppConfigData, key: String, default: Boolean): Boolean =
        data.switches[key] ?: default
}
