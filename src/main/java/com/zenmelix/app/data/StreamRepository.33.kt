package com.zenmelix.app.data

import android.content.Context
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StreamRepository(private val context: Context, private val activeProfileId: Long = 0) {
    companion object {
        /**
         * Returns null only when the section is absent; a present section that is not an array, or
         * has over max rows, or any non-object row, rejects the whole backup.
         */
        private fun parseBackupSection(root: JSONObject, name: String, max: Int = 50_000): List<JSONObject>? {
            if (!root.has(name)) return null
            val array = root.get(name) as? JSONArray
                ?: throw IllegalArgumentException("Backup section '$name' must be an array.")
            if (array.length() > max) throw IllegalArgumentException("Too many rows in '$name'.")
            return List(array.length()) { index ->
                array.get(index) as? JSONObject
                    ?: throw IllegalArgumentException("Invalid row in '$name'.")
            }
        }

        private fun parseBackupString(
            root: JSONObject,
            name: String,
            requiredNonBlank: Boolean = true,
            max: Int = 4096,
        ): String? {
            // An explicit JSON null counts the same as a missing key.
            if (!root.has(name) || root.isNull(name)) {
                if (requiredNonBlank) throw IllegalArgumentException("Missing '$name'.")
                return null
            }
            val value = root.get(name) as? String
                ?: throw IllegalArgumentException("Invalid '$name'.")
            if (value.length > max || (requiredNonBlank && value.isBlank())) {
                throw IllegalArgumentException("Invalid '$name'.")
            }
            return value
        }

        private fun parseBackupOptionalUrl(repository: StreamRepository, root: JSONObject, name: String): String? {
            val value = parseBackupString(root, name, requiredNonBlank = false, max = 8192) ?: return null
            if (value.isNotBlank() && !repository.isHttpUrl(value)) {
                throw IllegalArgumentException("Invalid URL in '$name'.")
            }
            // A blank value comes back as null rather than an empty string.
            return value.takeIf { it.isNotBlank() }?.let(repository::safeBackupUrl)
        }

        private fun parseBackupLong(root: JSONObject, name: String, default: Long? = null): Long {
            // A null default makes the field required. An explicit JSON null is not a Number, so
            // it is rejected rather than defaulted.
            if (!root.has(name)) return default ?: throw IllegalArgumentException("Missing '$name'.")
            val number = root.get(name) as? Number
                ?: throw IllegalArgumentException("Invalid '$name'.")
            val value = number.toLong()
            // Rejects fractional values: 1.5 becomes 1L, and 1.0 != 1.5.
            if (number.toDouble() != value.toDouble()) throw IllegalArgumentException("Invalid '$name'.")
            return value
        }

        private fun parseBackupBoolean(root: JSONObject, name: String, default: Boolean): Boolean {
            if (!root.has(name)) return default
            return root.get(name) as? Boolean ?: throw IllegalArgumentException("Invalid '$name'.")
        }

        private fun parseBackupArray(root: JSONObject, name: String): List<JSONObject>? =
            parseBackupSection(root, name)?.map { it }
    }

    private fun isSecretPreference(key: String): Boolean {
        val normalized = key.lowercase(Locale.ROOT)
        // Substring checks are deliberately broad: any key containing "auth", such as "author", is
        // also treated as secret.
        return normalized in setOf(
            "simkl_token",
            "torbox_api_key",
            "realdebrid_api_key",
            "trakt_access_token",
            "trakt_refresh_token",
        ) ||
            listOf("token", "api_key", "apikey", "password", "secret", "auth").any { normalized.contains(it) } ||
            normalized.startsWith("plavio_privacy")
    }

    /**
     * Malformed input makes URI throw, which is reported as false.
     */
    private fun isHttpUrl(value: String): Boolean = runCatching {
        val parsed = URI(value)
        (parsed.scheme.equals("https", true) || parsed.scheme.equals("http", true)) &&
            !parsed.host.isNullOrBlank()
    }.getOrDefault(false)

    private fun isLockedAddonUrlPlaceholder(value: String): Boolean = runCatching {
        val parsed = URI(value)
        // Only a bare http(s) origin plus this exact path is a placeholder; any user info, query
        // or fragment disqualifies it.
        parsed.path == "/__plavio_encrypted_config_required__" &&
            parsed.userInfo == null && parsed.rawQuery == null && parsed.rawFragment == null &&
            isHttpUrl(value)
    }.getOrDefault(false)

    private fun isConfiguredAddonUrl(value: String): Boolean =
        value.isNotBlank() && !isLockedAddonUrlPlaceholder(value)

    private fun addonNeedsEncryptedUrl(value: String): Boolean = runCatching {
        // Any extra user info, query, fragment or path beyond "/" counts as configuration that
        // must not be stored in plain form.
        if (isLockedAddonUrlPlaceholder(value)) return@runCatching true
        val parsed = URI(value)
        !isHttpUrl(value) || parsed.userInfo != null || parsed.rawQuery != null ||
            parsed.rawFragment != null || !parsed.path.isNullOrEmpty() && parsed.path != "/"
    }.getOrDefault(true)

    private fun addonOrigin(value: String): String? = runCatching {
        val parsed = URI(value)
        if (!isHttpUrl(value)) null else URI(parsed.scheme, null, parsed.host, parsed.port, null, null, null).toASCIIString()
    }.getOrNull()

    private fun safeAddonBackupUrl(value: String): String {
        if (!addonNeedsEncryptedUrl(value)) return value.take(8192)
        // Falls back to a fixed non-resolving host when no origin can be derived.
        return addonOrigin(value) ?: "https://invalid.invalid"
    }

    private fun safeAddonAuxUrl(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            val parsed = URI(value)
            if (!isHttpUrl(value) || parsed.userInfo != null || parsed.rawQuery != null ||
                parsed.rawFragment != null || !parsed.path.isNullOrEmpty() && parsed.path != "/"
            ) addonOrigin(value).orEmpty() else value.take(8192)
        }.getOrDefault("")
    }

    private fun lockedAddonUrlPlaceholder(value: String): String =
        (addonOrigin(value) ?: throw IllegalArgumentException("Invalid addon URL placeholder."))
            .plus("/__plavio_encrypted_config_required__")

    private fun safeBackupSetting(key: String, value: String): String = when {
        // Each playlist line is handled separately, so non-URL lines survive, truncated to 32,768
        // chars.
        key.equals("m3u_playlists", ignoreCase = true) -> value.lineSequence().joinToString("\n") { line ->
            if (isHttpUrl(line)) safeBackupUrl(line) else line.take(32_768)
        }
        else -> value.take(32_768)
    }

    // Drops user info, fragment and any query parameters whose names look like credentials.
    private fun safeBackupUrl(value: String): String {
        if (!isHttpUrl(value)) return value.take(8192)
        return try {
            val parsed = URI(value)
            val sensitive = listOf("token", "key", "secret", "password", "auth", "credential", "signature", "sig", "jwt", "access", "refresh", "session", "code")
            val query = parsed.rawQuery?.split('&')?.filterNot { part ->
                val name = part.substringBefore('=').lowercase(Locale.ROOT)
                // Names are matched by substring, so "monkey" or "design" are dropped too.
                sensitive.any { name.contains(it) }
            }?.joinToString("&")
            URI(parsed.scheme, null, parsed.host, parsed.port, parsed.path, query, null).toASCIIString()
        } catch (_: Exception) {
            value.take(8192)
        }
    }

    data class FollowedSeries(val metaId: String, val addonId: String, val name: String)

    data class HomeCatalogChoice(
        val addonId: String,
        val addonName: String,
        val addonShowOnHome: Boolean,
        val catalogs: List<CatalogRef>,
    )

    data class M3uLoadResult(
        val rows: List<CatalogRow>,
        val errors: List<String>,
    )

}
