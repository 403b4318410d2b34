/*
 * Changes the signed-in user's password with a PUT to the auth user endpoint, throwing
 * AuthException built from the reply on non-2xx status.
 */
package com.zenmelix.app.data.cloud

import com.zenmelix.app.data.cloud.PlavioAccountManager.AuthException
import org.json.JSONObject

internal suspend fun PlavioAccountManager.changePasswordRequest(accessToken: String, newPassword: String) {
    val body = JSONObject().put("password", newPassword)
    val resp = put("/auth/v1/user", body, accessToken)
    if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
}
