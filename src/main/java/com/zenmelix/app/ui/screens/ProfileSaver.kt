/*
 * Saves the profile name u through the account manager and reports the outcome into shared UI
 * state. On success it clears busy, posts a notice and bumps refreshTick, and on failure it passes
 * the exception to fail.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

class ProfileSaver(
    private val manager: PlavioAccountManager,
    private val u: String,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
    private val error: MutableState<String?>
) {
    suspend fun save() {
        val res = manager.updateProfile(u)
        if (res.isSuccess) {
            busy.value = false
            notice.value = "Profile saved."
            // Incrementing, for example from 3 to 4, gives anything that reads refreshTick a
            // changed value.
            refreshTick.value = refreshTick.value + 1
        }
        // A Result is either a success or a failure, so only one of the two branches runs.
        val failure = res.exceptionOrNull()
        if (failure != null) {
            fail(busy, error, failure)
        }
    }
}
