/*
 * Posts the email to the auth recover endpoint without an access token; any status outside
 * 200..299 throws AuthException.
 */
package com.zenmelix.app.data.cloud

import com.zenmelix.app.data.cloud.PlavioAccountManager.AuthException
import org.json.JSONObject

internal suspend fun PlavioAccountManager.sendPasswordReset(email: String) {
    val resp = post("/auth/v1/recover", JSONObject().put("email", email), auth = null)
    if (resp.code !in 200..299) throw AuthException(errorMessage(resp.json, resp.code))
}
