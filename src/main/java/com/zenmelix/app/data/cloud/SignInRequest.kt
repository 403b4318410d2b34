/*
 * Exchanges email and password at the password-grant token endpoint without an access token, then
 * saves the returned JSON as the session together with the email.
 */
package com.zenmelix.app.data.cloud

import com.zenmelix.app.data.cloud.PlavioAccountManager.AuthException
import org.json.JSONObject

internal suspend fun PlavioAccountManager.signInRequest(email: String, password: String) {
    val body = JSONObject().put("email", email).put("password", password)
    val resp = post("/auth/v1/token?grant_type=password", body, auth = null)
    if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
    // A 2xx reply with a null JSON body throws instead of saving.
    saveSession(resp.json ?: throw AuthException("Unexpected response from the account server."), email)
}
