/*
 * Asks the manager to send a reset code to the current email. On success it starts a 60-second
 * resend cooldown; on failure it stores the error message.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun requestResetCode(
    manager: PlavioAccountManager,
    email: MutableState<String>,
    resendIn: MutableState<Int>,
    error: MutableState<String?>,
) {
    val r = manager.requestPasswordReset(email.value)
    // Start the resend cooldown, in seconds.
    if (r.isSuccess) resendIn.value = 60
    r.onFailure { error.value = it.message }
}
