/*
 * Sends the email, reset code and new password to the manager in a single call. On success it
 * clears busy, empties the code and password states, switches mode to SignIn and posts a notice.
 * On failure it hands busy, error and the exception to fail.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun setNewPassword(
    manager: PlavioAccountManager,
    email: MutableState<String>,
    resetCode: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    mode: MutableState<Mode>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    manager.verifyResetAndSetPassword(email.value, resetCode.value, password.value).onSuccess {
        busy.value = false
        password.value = ""
        resetCode.value = ""
        mode.value = Mode.SignIn
        notice.value = "Password updated — sign in with your new password."
    }.onFailure { fail(busy, error, it) }
}
