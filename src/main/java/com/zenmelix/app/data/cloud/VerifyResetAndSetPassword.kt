package com.zenmelix.app.data.cloud

import org.json.JSONObject

/**
 * Verifies the emailed reset code, uses the session token it returns to apply
 * the new password, then signs that session out.
 */
internal suspend fun PlavioAccountManager.verifyResetAndSetPassword(
    email: String, code: String, newPassword: String
) {
    // The token is null because no session exists until the reset code is verified.
    val verify = post(
        "/auth/v1/verify",
        JSONObject().put("email", email).put("token", code).put("type", "recovery"),
        null
    )
    if (verify.code !in 200..299) throw PlavioAccountManager.AuthException(errorMessage(verify.json, verify.code))
    val json = verify.json
        ?: throw PlavioAccountManager.AuthException("Unexpected response from the account server.")
    val token = json.optString("access_token")
    // A missing or blank access_token stops here, before the password update is sent.
    if (token.isBlank()) throw PlavioAccountManager.AuthException("The reset code was not accepted.")

    // The recovery session from the verify step authorizes this change, not the caller's own
    // login.
    val update = put("/auth/v1/user", JSONObject().put("password", newPassword), token)
    if (update.code !in 200..299) throw PlavioAccountManager.AuthException(errorMessage(update.json, update.code))

    // Best-effort: don't leave this one-time reset session signed in.
    runCatching { post("/auth/v1/logout", JSONObject(), token) }
}
