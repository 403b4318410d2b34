/*
 * Builds and reads share links that carry a list of addons as name and URL pairs. encode first
 * runs audit over every URL and throws if the audit is not safe. Otherwise it writes a versioned
 * JSON object, base64url-encodes it and prefixes SCHEME. decode reverses this: extractPayload
 * isolates the token, then the token is base64-decoded and parsed, and entries without a usable
 * URL are dropped. Any failure gives null. bundleFromIntent checks an intent's data for the scheme
 * before calling decode.
 */
package com.zenmelix.app.data

import android.content.Intent
import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object AddonShare {

    /** Query parameter names that conventionally carry secrets. */
    private val sensitiveQueryNames = setOf(
        "key", "apikey", "apikeys", "accesskey", "secret", "clientsecret",
        "token", "accesstoken", "refreshtoken", "authtoken", "bearertoken",
        "password", "passwd", "credential", "credentials", "authorization",
        "signature", "sig", "jwt", "session", "privatekey"
    )

    /** Value shapes that look like pasted credentials regardless of position. */
    private val credentialPatterns = listOf(
        // Bearer authorization tokens.
        Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/-]+=*"),
        // JSON Web Tokens: three dot-separated base64url segments.
        Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b"),
        // Known vendor key prefixes.
        Regex("\\bAKIA[0-9A-Z]{16}\\b"), // AWS access key id.
        Regex("\\bgh[pousr]_[A-Za-z0-9]{20,}\\b"), // GitHub tokens.
        Regex("\\bAIza[0-9A-Za-z_-]{30,}\\b"), // Google API keys.
        Regex("\\bsk-[A-Za-z0-9_-]{20,}\\b") // OpenAI-style secret keys.
    )

    /**
     * Scans addons about to be exported for credentials that would be exposed
     * through the share link.
     */
    fun audit(addons: List<SharedAddon>): AddonShareAudit =
        AddonShareAudit(
            addons.mapNotNull { addon ->
                val reasons = credentialReasons(addon.url)
                // Addons with no findings are dropped, so the audit lists only flagged addons, and
                // blank names get a placeholder label.
                if (reasons.isEmpty()) {
                    null
                } else {
                    AddonShareRisk(addon.name.ifBlank { "Unnamed addon" }, reasons)
                }
            }
        )

    /**
     * A linked set keeps first-seen order and merges duplicates, so several suspicious query
     * parameters give one reason. If the URL fails to parse, the user-info and query checks are
     * skipped, but the regex scan still runs.
     */
    private fun credentialReasons(url: String): List<String> {
        val reasons = linkedSetOf<String>()
        val parsed = runCatching { URI(url) }.getOrNull()

        if (parsed?.rawUserInfo?.isNotBlank() == true) {
            reasons += "URL user information"
        }

        // A pair without '=' takes the whole pair as its name and an empty value, so it is never
        // flagged.
        parsed?.rawQuery?.split('&')?.forEach { pair ->
            val rawName = pair.substringBefore('=')
            val value = pair.substringAfter('=', missingDelimiterValue = "")
            // The name is decoded, lowercased and stripped to letters and digits, so "Api_Key"
            // becomes "apikey" and "refresh-token" becomes "refreshtoken". If decoding fails, the
            // raw name is used.
            val name = runCatching { URLDecoder.decode(rawName, "UTF-8") }
                .getOrDefault(rawName)
                .lowercase()
                .filter { it.isLetterOrDigit() }
            // For example, "myAccessToken=abc" becomes "myaccesstoken", ends in "token" and is
            // flagged, while "token=" with a blank value is not.
            if (value.isNotBlank() && (
                    name in sensitiveQueryNames ||
                        name.endsWith("apikey") || name.endsWith("token") ||
                        name.endsWith("secret") || name.endsWith("password") ||
                        name.endsWith("credential")
                    )
            ) {
                reasons += "credential-like query parameter"
            }
        }

        // The patterns scan the whole raw URL, including path and fragment, not just the query.
        if (credentialPatterns.any { it.containsMatchIn(url) }) {
            reasons += "credential-like token pattern"
        }

        return reasons.toList()
    }

    private val json = Json { ignoreUnknownKeys = true }

    const val SCHEME = "plavio-addons://"

    fun encode(addons: List<SharedAddon>): String {
        val audit = audit(addons)
        // An unsafe audit aborts the whole export with the collected risks, so no partial link is
        // ever returned.
        if (!audit.isSafe) throw UnsafeAddonShareException(audit.risks)
        val payload = buildJsonObject {
            // decode never reads this format marker.
            put("v", 1)
            put(
                "addons",
                buildJsonArray {
                    addons.forEach { addon ->
                        add(
                            buildJsonObject {
                                put("name", addon.name)
                                put("url", addon.url)
                            }
                        )
                    }
                }
            )
        }
        // URL-safe, unwrapped and unpadded output contains only letters, digits, '-' and '_',
        // which are exactly the characters extractPayload keeps.
        val token = Base64.encodeToString(
            json.encodeToString(JsonObject.serializer(), payload).toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING
        )
        return SCHEME + token
    }

    fun decode(input: String): List<SharedAddon>? {
        return try {
            val payload = extractPayload(input) ?: return null
            // The flags must match those used in encode.
            val decoded = Base64.decode(payload, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
            val root = json.parseToJsonElement(String(decoded, Charsets.UTF_8)).jsonObject
            root["addons"]?.jsonArray
                ?.mapNotNull { element ->
                    val obj = element.jsonObject
                    // A missing or blank URL skips the entry. An element that is not an object
                    // throws, and the catch turns that into null for the whole link.
                    val url = obj["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    // A missing or blank name falls back to the URL.
                    val name = obj["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: url
                    SharedAddon(name = name, url = url)
                }
                ?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Leniently extracts the base64 payload from a raw intent data string: whitespace is
     * dropped and everything from the first character outside the URL-safe base64
     * alphabet onward is cut off.
     */
    private fun extractPayload(input: String): String? {
        // The scheme is matched case-insensitively. Without it, the whole input is treated as the
        // payload.
        val start = input.indexOf(SCHEME, ignoreCase = true)
        val rest = if (start >= 0) input.substring(start + SCHEME.length) else input
        val cleaned = rest.filterNot { it.isWhitespace() }
        // For example, "ab c-d?x=1" is cleaned to "abc-d?x=1", the cut falls at '?', and the
        // payload is "abc-d".
        val end = cleaned.indexOfFirst { !it.isLetterOrDigit() && it != '-' && it != '_' }
        val payload = if (end >= 0) cleaned.substring(0, end) else cleaned
        return payload.ifEmpty { null }
    }

    /** Convenience: extract and decode from a received intent, or null if not an addon link. */
    fun bundleFromIntent(intent: Intent): List<SharedAddon>? {
        val data = intent.dataString ?: return null
        // This rejects data without the scheme, even though decode alone would accept a bare
        // token.
        if (!data.contains(SCHEME, ignoreCase = true)) return null
        return decode(data)
    }
}
