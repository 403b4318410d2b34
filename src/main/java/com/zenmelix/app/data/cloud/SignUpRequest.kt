/*
 * Registers an account with email, password and an optional username, saving a session only when
 * the signup reply already carries an access token.
 */
package com.zenmelix.app.data.cloud

import com.zenmelix.app.data.cloud.PlavioAccountManager.AuthException
import org.json.JSONObject

// Returns true if the response carried a session, which is then saved.
internal suspend fun PlavioAccountManager.signUpRequest(
    email: String,
    password: String,
    username: String,
): Boolean {
    val body = JSONObject().put("email", email).put("password", password)
    val data = JSONObject()
    sanitizeUsername(username)?.let { data.put("username", it) }
    // The data object is sent only when sanitizeUsername returned a name, so a null result leaves
    // the field out entirely.
    if (data.length() > 0) body.put("data", data)
    val resp = post("/auth/v1/signup", body, auth = null)
    if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
    val json = resp.json ?: throw AuthException("Unexpected response from the account server.")
    return if (json.has("access_token")) {
        saveSession(json, email)
        true
    } else {
        false
    }
}
