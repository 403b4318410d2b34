/*
 * Changes the account password and reports the outcome through done.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun changePasswordAction(
    manager: PlavioAccountManager,
    newPassword: String,
    done: (String?) -> Unit,
) {
    // done gets null on success, but also on a failure whose exception has no message.
    manager.changePassword(newPassword).fold(
        onSuccess = { done(null) },
        onFailure = { done(it.message) },
    )
}
