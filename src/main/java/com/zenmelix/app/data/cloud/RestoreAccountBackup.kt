package com.zenmelix.app.data.cloud

import com.zenmelix.app.data.cloud.PlavioAccountManager.AuthException
import kotlin.jvm.internal.Ref

// Pulls the signed-in account's cloud backup and imports it. Only sets
// `restored` once a backup was actually found and imported.
internal suspend fun PlavioAccountManager.restoreAccountBackup(accessToken: String, restored: Ref.BooleanRef) {
    val userId = prefs.getString("user_id", null) ?: throw AuthException("Not signed in.")
    val resp = get("/rest/v1/account_backups?select=payload,updated_at&user_id=eq.$userId", accessToken)
    if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
    // Only the first row is read; an empty or missing array leaves restored false.
    val row = resp.jsonArray?.optJSONObject(0)
    val payload = row?.optString("payload")?.takeIf { it.isNotBlank() }
    if (payload != null) {
        val inner = unwrapCloudPayload(payload)
        if (inner != null) {
            // A failed import throws here, so restored is never set for a partial restore.
            repository.importBackupJson(inner).getOrThrow()
            restored.element = true
        }
    }
}
