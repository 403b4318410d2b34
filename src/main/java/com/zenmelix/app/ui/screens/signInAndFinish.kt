/*
 * Signs in with the current email and password values, then goes to afterAuth on success or to
 * fail with the thrown error. Every state holder is only forwarded and never written here.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.cloud.PlavioAccountManager

import kotlinx.coroutines.CoroutineScope

internal suspend fun signInAndFinish(
    manager: PlavioAccountManager,
    email: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    onAccountChanged: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    mode: MutableState<Mode>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Both values are read once, before suspending, so edits made during the call don't change
    // this attempt.
    manager.signIn(email.value, password.value)
        .onSuccess { afterAuth(scope, manager, onAccountChanged, busy, notice, mode, refreshTick, error) }
        .onFailure { fail(busy, error, it) }
}
