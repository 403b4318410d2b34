/*
 * Signs out, then returns the screen to SignIn, clears the notice, bumps refreshTick and calls
 * onAccountChanged.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.cloud.PlavioAccountManager

internal suspend fun signOutAction(
    manager: PlavioAccountManager,
    onAccountChanged: () -> Unit,
    mode: MutableState<Mode>,
    notice: MutableState<String?>,
    refreshTick: MutableState<Int>,
) {
    // busy and error are not touched here.
    manager.signOut()
    mode.value = Mode.SignIn
    notice.value = null
    refreshTick.value += 1
    onAccountChanged()
}
