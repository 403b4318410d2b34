/*
 * Signs out, then returns the screen to Mode.SignIn, clears notice and bumps refreshTick.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun signOutAndReset(
    manager: PlavioAccountManager,
    mode: MutableState<Mode>,
    notice: MutableState<String?>,
    refreshTick: MutableState<Int>,
) {
    // The state updates run only after signOut returns without throwing.
    manager.signOut()
    setMode(mode, Mode.SignIn)
    setNotice(notice, null)
    // Only the change matters, and incrementing always yields a new value.
    refreshTick.value += 1
}
