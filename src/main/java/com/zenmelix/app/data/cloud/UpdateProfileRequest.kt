package com.zenmelix.app.data.cloud

import org.json.JSONObject

/** PUT a profile update and persist the refreshed profile. */
internal suspend fun PlavioAccountManager.updateProfileRequest(body: JSONObject, token: String) {
    val resp = put("/auth/v1/user", body, token)
    if (resp.code !in 200..299) throw PlavioAccountManager.AuthException(errorMessage(resp.json, resp.code))
    // Reached only on a 2xx response, so only a profile the server accepted gets stored.
    storeProfile(resp.json)
}
