/*
 * Calls changePassword and reports the outcome through done: null on success, or the failure's
 * message, which may itself be null.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun changePasswordAndReport(
    manager: PlavioAccountManager,
    newPassword: String,
    done: (String?) -> Unit,
) {
    manager.changePassword(newPassword)
        .onSuccess { done(null) }
        .onFailure { done(it.message) }
}
