/*
 * Sends a password reset request for the entered email. On success it clears busy, sets resendIn
 * to 60 and moves to ResetVerify. Failures go to fail along with busy and error.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun requestPasswordResetAction(
    manager: PlavioAccountManager,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    resendIn: MutableState<Int>,
    mode: MutableState<Mode>,
    error: MutableState<String?>,
) {
    manager.requestPasswordReset(email.value).fold(
        onSuccess = {
            busy.value = false
            resendIn.value = 60
            mode.value = Mode.ResetVerify
        },
        onFailure = { fail(busy, error, it) },
    )
}
