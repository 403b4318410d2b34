package com.zenmelix.app.data.cloud

import android.content.Context
import android.content.SharedPreferences
import com.zenmelix.app.data.StreamRepository
// The extension keeps the member's name; the alias lets the member below call it.
import com.zenmelix.app.data.cloud.verifyResetAndSetPassword as verifyResetRequest
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Plavio cloud account: e-mail/password sign-in against a Supabase-style backend (GoTrue under
 * `/auth/v1`, PostgREST under `/rest/v1`), the account profile, and one cloud backup per account
 * (table `account_backups`, a row per user holding the wrapped backup JSON). The session lives in
 * its own preferences file, so a restored backup never signs anyone in or out.
 */
class PlavioAccountManager(context: Context, internal val repository: StreamRepository) {

    /** An account error whose message is shown to the user as it is. */
    class AuthException(message: String) : Exception(message)

    /** A server reply: the status code and the body as an object or an array (null when neither). */
    internal class Response(val code: Int, val json: JSONObject?, val jsonArray: JSONArray?)

    private val appContext = context.applicationContext

    internal val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isSignedIn(): Boolean =
        !prefs.getString(KEY_ACCESS_TOKEN, null).isNullOrBlank() && !prefs.getString(KEY_USER_ID, null).isNullOrBlank()

    val email: String? get() = prefs.getString(KEY_EMAIL, null)

    val username: String? get() = prefs.getString(KEY_USERNAME, null)

    /** When this device last backed up to or synced with the account; 0 when never. */
    val lastBackupAt: Long get() = prefs.getLong(KEY_LAST_BACKUP_AT, 0L)

    // ---- sign-in, sign-up, password ------------------------------------------------------------

    suspend fun signIn(email: String, password: String): Result<Unit> = authCall {
        if (email.isBlank() || password.isEmpty()) throw AuthException("Enter your email and password.")
        signInRequest(email.trim(), password)
    }

    /** The value is true when the new account is signed in at once, false when it must be confirmed first. */
    suspend fun signUp(email: String, password: String, username: String): Result<Boolean> = authCall {
        if (email.isBlank() || password.isEmpty()) throw AuthException("Enter your email and a password.")
        signUpRequest(email.trim(), password, username)
    }

    /** Ends the session on the server (best effort) and always forgets it locally. */
    suspend fun signOut() {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)
        if (token != null) runCatching { post("/auth/v1/logout", JSONObject(), token) }
        clearSession()
    }

    suspend fun requestPasswordReset(email: String): Result<Unit> = authCall {
        if (email.isBlank()) throw AuthException("Enter the email of your account.")
        sendPasswordReset(email.trim())
    }

    suspend fun verifyResetAndSetPassword(email: String, code: String, newPassword: String): Result<Unit> = authCall {
        if (code.isBlank()) throw AuthException("Enter the code from the email.")
        if (newPassword.isEmpty()) throw AuthException("Enter a new password.")
        verifyResetRequest(email.trim(), code.trim(), newPassword)
    }

    suspend fun changePassword(newPassword: String): Result<Unit> = authCall {
        if (newPassword.isEmpty()) throw AuthException("Enter a new password.")
        changePasswordRequest(accessToken(), newPassword)
    }

    /** Saves the account's user name on the server; the stored profile follows the reply. */
    suspend fun updateProfile(username: String): Result<Unit> = authCall {
        val name = sanitizeUsername(username) ?: throw AuthException("Enter a user name.")
        updateProfileRequest(JSONObject().put("data", JSONObject().put("username", name)), accessToken())
    }

    // ---- cloud backup --------------------------------------------------------------------------

    /**
     * Backs this device up to the account. Without [force], a cloud backup that holds more than
     * this device (or can't be read) is left alone and the value is false: the caller asks first.
     */
    suspend fun backupNow(force: Boolean = false): Result<Boolean> = authCall {
        val token = accessToken()
        val payload = repository.exportBackupJson().getOrThrow()
        val needsConfirmation = Ref.BooleanRef()
        guardBackupNow(token, force, needsConfirmation, payload)
        if (needsConfirmation.element) {
            false
        } else {
            uploadPayload(token, payload)
            true
        }
    }

    /**
     * Refreshes the account profile, then backs up this device unless the cloud backup holds more
     * (that one is never overwritten by a sync).
     */
    suspend fun syncNow(): Result<Unit> = authCall {
        val token = accessToken()
        val user = get("/auth/v1/user", token)
        if (user.code !in 200..299) throw AuthException(errorMessage(user.json, user.code))
        storeProfile(user.json)
        val payload = repository.exportBackupJson().getOrThrow()
        val needsConfirmation = Ref.BooleanRef()
        guardBackupNow(token, false, needsConfirmation, payload)
        if (needsConfirmation.element) {
            throw AuthException("Your cloud backup holds more than this device. Restore it first, or use Back up now to replace it.")
        }
        uploadPayload(token, payload)
    }

    /** Imports the account's cloud backup; the value is false when there is none yet. */
    suspend fun restoreFromAccount(): Result<Boolean> = authCall {
        val restored = Ref.BooleanRef()
        restoreAccountBackup(accessToken(), restored)
        if (restored.element) markRestoreVerified()
        restored.element
    }

    /** Whether the account holds a cloud backup (readable or not). */
    suspend fun hasCloudBackup(): Result<Boolean> = authCall { fetchRawCloudPayload(accessToken()) != null }

    /** Due when auto-backup is on, an account is signed in, and the last backup is a day old (or one is pending). */
    fun autoBackupDue(): Boolean {
        val settings = repository.settings
        if (!settings.autoBackupEnabled || !isConfigured() || !isSignedIn()) return false
        return settings.autoBackupPending || System.currentTimeMillis() - lastBackupAt >= AUTO_BACKUP_INTERVAL_MS
    }

    /**
     * Runs a pending auto-backup. Until this device has been checked against the account's cloud
     * backup, a richer or unreadable cloud backup is never overwritten: the backup is held and the
     * state says why. A failure keeps the backup pending for the next start.
     */
    suspend fun autoBackup() {
        val settings = repository.settings
        if (!settings.autoBackupPending) return
        if (!settings.autoBackupEnabled || !isConfigured() || !isSignedIn()) {
            settings.autoBackupPending = false
            return
        }
        val outcome = authCall {
            val token = accessToken()
            val payload = repository.exportBackupJson().getOrThrow()
            var held = false
            if (!isRestoreVerified()) {
                val probed = Ref.ObjectRef<String?>()
                val probeOk = Ref.BooleanRef()
                runCatching { probeCloud(token, probed, probeOk) }
                val cloud = probed.element
                when {
                    !probeOk.element -> held = true
                    cloud != null && payloadRichness(cloud) > payloadRichness(payload) -> held = true
                    else -> markRestoreVerified()
                }
            }
            if (!held) uploadPayload(token, payload)
            held
        }
        outcome.onSuccess { held ->
            settings.autoBackupPending = false
            settings.autoBackupLastState = if (held) {
                "held: the cloud backup holds more than this device \u2014 restore it or back up manually"
            } else {
                "done: backed up ${stamp(System.currentTimeMillis())}"
            }
        }.onFailure {
            settings.autoBackupLastState = "failed: ${it.message} \u2014 will retry next launch"
        }
    }

    // ---- helpers used by the request files -------------------------------------------------------

    internal suspend fun post(path: String, body: JSONObject, auth: String?): Response = send("POST", path, body, auth)

    internal suspend fun put(path: String, body: JSONObject, auth: String?): Response = send("PUT", path, body, auth)

    internal suspend fun get(path: String, auth: String?): Response = send("GET", path, null, auth)

    private suspend fun send(method: String, path: String, body: JSONObject?, auth: String?): Response =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url(BASE_URL + path)
                .header("User-Agent", "Plavio/0.14.12")
                .header("Accept", "application/json")
            if (auth != null) builder.header("Authorization", "Bearer $auth")
            // A backup row is written as an upsert on the user's own row.
            if (method == "POST" && path.startsWith("/rest/v1/")) {
                builder.header("Prefer", "resolution=merge-duplicates,return=minimal")
            }
            val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA)
            builder.method(method, requestBody)
            try {
                client.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string().orEmpty().trim()
                    val json = if (text.startsWith("{")) runCatching { JSONObject(text) }.getOrNull() else null
                    val array = if (text.startsWith("[")) runCatching { JSONArray(text) }.getOrNull() else null
                    Response(response.code, json, array)
                }
            } catch (e: IOException) {
                throw AuthException("Couldn't reach the account server. Check your connection and try again.")
            }
        }

    /** A readable message for a failed reply: the known GoTrue codes in plain words, else the server's text. */
    internal fun errorMessage(json: JSONObject?, code: Int): String {
        val errorCode = json?.optString("error_code").orEmpty()
        val text = listOf("msg", "error_description", "message", "error")
            .firstNotNullOfOrNull { key -> json?.optString(key)?.takeIf { it.isNotBlank() } }
        return when {
            errorCode == "invalid_credentials" || text == "Invalid login credentials" -> "Wrong email or password."
            errorCode == "user_already_exists" -> "An account with this email already exists. Sign in instead."
            errorCode == "otp_expired" -> "That code is wrong or has expired. Request a new one."
            errorCode == "same_password" -> "Choose a password different from your current one."
            code == 429 -> "Too many attempts. Please wait a moment and try again."
            text != null -> text
            code >= 500 -> "The account server is unavailable right now. Please try again later."
            else -> "Request failed (HTTP $code)."
        }
    }

    /** Stores a GoTrue session reply (tokens, expiry, user) for [email]. */
    internal fun saveSession(json: JSONObject, email: String) {
        val access = json.optString("access_token")
        if (access.isBlank()) throw AuthException("Unexpected response from the account server.")
        val nowSec = System.currentTimeMillis() / 1000
        val expiresAt = json.optLong("expires_at", 0L).takeIf { it > 0 } ?: (nowSec + json.optLong("expires_in", 3600L))
        val user = json.optJSONObject("user")
        val edit = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, access)
            .putString(KEY_REFRESH_TOKEN, json.optString("refresh_token").takeIf { it.isNotBlank() })
            .putLong(KEY_EXPIRES_AT, expiresAt)
            .putString(KEY_EMAIL, user?.optString("email")?.takeIf { it.isNotBlank() } ?: email)
        user?.optString("id")?.takeIf { it.isNotBlank() }?.let { edit.putString(KEY_USER_ID, it) }
        edit.commit()
        storeProfile(user)
    }

    /** Stores the account profile from a user object; its user name also becomes the profile name. */
    internal fun storeProfile(json: JSONObject?) {
        if (json == null) return
        val edit = prefs.edit()
        json.optString("id").takeIf { it.isNotBlank() }?.let { edit.putString(KEY_USER_ID, it) }
        json.optString("email").takeIf { it.isNotBlank() }?.let { edit.putString(KEY_EMAIL, it) }
        val name = json.optJSONObject("user_metadata")?.optString("username")?.takeIf { it.isNotBlank() }
        if (name != null) edit.putString(KEY_USERNAME, name)
        edit.commit()
        if (name != null) repository.settings.setProfileName(name)
    }

    /** Trims the name, folds runs of spaces, drops control characters and caps it at 32; blank gives null. */
    internal fun sanitizeUsername(username: String): String? =
        username.filter { !it.isISOControl() }
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(MAX_USERNAME_LENGTH)
            .trim()
            .takeIf { it.isNotEmpty() }

    /** The backup JSON inside a cloud payload, or null when the payload is not one this app wrote. */
    internal fun unwrapCloudPayload(payload: String): String? = runCatching {
        val root = JSONObject(payload)
        when (root.optString("format")) {
            CLOUD_FORMAT -> root.optString("backup").takeIf { it.isNotBlank() }
            // An unwrapped backup document is accepted as it is.
            "plavio-backup" -> payload
            else -> null
        }
    }.getOrNull()

    internal fun wrapCloudPayload(backupJson: String): String =
        JSONObject()
            .put("format", CLOUD_FORMAT)
            .put("version", 1)
            .put("savedAt", System.currentTimeMillis())
            .put("backup", backupJson)
            .toString()

    /**
     * How much a backup holds: the rows of its library sections plus the addons the user added
     * (preinstalled ones come with every install). An unreadable backup counts 0.
     */
    internal fun payloadRichness(payload: String): Int = runCatching {
        val root = JSONObject(payload)
        val rows = listOf("watchlist", "favorites", "plavioStatuses", "playback", "customLists", "customListItems")
            .sumOf { root.optJSONArray(it)?.length() ?: 0 }
        val addons = root.optJSONArray("addons")
        val ownAddons = (0 until (addons?.length() ?: 0)).count { addons?.optJSONObject(it)?.optBoolean("preinstalled") == false }
        rows + ownAddons
    }.getOrDefault(0)

    /** Records that this device's data was checked against the signed-in account's cloud backup. */
    internal fun markRestoreVerified() {
        prefs.edit().putString(KEY_RESTORE_VERIFIED, prefs.getString(KEY_USER_ID, null)).commit()
    }

    private fun isRestoreVerified(): Boolean {
        val userId = prefs.getString(KEY_USER_ID, null) ?: return false
        return prefs.getString(KEY_RESTORE_VERIFIED, null) == userId
    }

    /** The stored cloud payload as saved (still wrapped), or null when the account has none. */
    internal suspend fun fetchRawCloudPayload(accessToken: String): String? {
        val userId = prefs.getString(KEY_USER_ID, null) ?: throw AuthException("Not signed in.")
        val resp = get("/rest/v1/account_backups?select=payload,updated_at&user_id=eq.$userId", accessToken)
        if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
        return resp.jsonArray?.optJSONObject(0)?.optString("payload")?.takeIf { it.isNotBlank() }
    }

    /** The backup JSON of the cloud payload; null when there is none, and an error when it can't be read. */
    internal suspend fun fetchCloudPayload(accessToken: String): String? {
        val raw = fetchRawCloudPayload(accessToken) ?: return null
        return unwrapCloudPayload(raw) ?: throw AuthException("The cloud backup could not be read.")
    }

    private suspend fun uploadPayload(accessToken: String, payload: String) {
        val userId = prefs.getString(KEY_USER_ID, null) ?: throw AuthException("Not signed in.")
        val body = JSONObject().put("user_id", userId).put("payload", wrapCloudPayload(payload))
        val resp = post("/rest/v1/account_backups?on_conflict=user_id", body, accessToken)
        if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
        prefs.edit().putLong(KEY_LAST_BACKUP_AT, System.currentTimeMillis()).commit()
    }

    /** The access token, refreshed first when it is about to expire; a refused refresh signs out. */
    internal suspend fun accessToken(): String {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null) ?: throw AuthException("Not signed in.")
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        if (expiresAt == 0L || System.currentTimeMillis() / 1000 < expiresAt - 60) return token
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return token
        val resp = post("/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", refresh), auth = null)
        val json = resp.json
        if (resp.code in 200..299 && json != null) {
            saveSession(json, email.orEmpty())
            return prefs.getString(KEY_ACCESS_TOKEN, null) ?: token
        }
        if (resp.code in 400..499) {
            clearSession()
            throw AuthException("Your session has expired. Please sign in again.")
        }
        throw AuthException(errorMessage(json, resp.code))
    }

    private fun clearSession() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .remove(KEY_EMAIL)
            .remove(KEY_USERNAME)
            .remove(KEY_LAST_BACKUP_AT)
            .commit()
    }

    private fun stamp(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))

    companion object {
        /** The account backend (the app's own host). */
        const val BASE_URL = "https://account.zenmelix.example"

        private const val PREFS_NAME = "plavio_account"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_USERNAME = "username"
        private const val KEY_LAST_BACKUP_AT = "last_backup_at"
        private const val KEY_RESTORE_VERIFIED = "restore_verified_user"

        private const val CLOUD_FORMAT = "plavio-cloud-backup"
        private const val MAX_USERNAME_LENGTH = 32
        private const val AUTO_BACKUP_INTERVAL_MS = 24L * 60 * 60 * 1000

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()

        /** The account service is usable when its base address is set. */
        fun isConfigured(): Boolean = BASE_URL.startsWith("https://")
    }
}
