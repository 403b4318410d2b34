/*
 * Registers an account with the email, password and username values, then branches on the Boolean
 * that signUp yields. An activated account goes on to afterAuth, as a sign-in does. Otherwise busy
 * is cleared, mode returns to Mode.SignIn, and a notice asks the user to confirm by email. A
 * failure goes to fail with the thrown error.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zenmelix.app.data.cloud.PlavioAccountManager

import kotlinx.coroutines.CoroutineScope

internal suspend fun signUpAndFinish(
    manager: PlavioAccountManager,
    email: MutableState<String>,
    password: MutableState<String>,
    username: MutableState<String>,
    scope: CoroutineScope,
    onAccountChanged: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    mode: MutableState<Mode>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
) {
    manager.signUp(email.value, password.value, username.value)
        .onSuccess { activated ->
            // Not activated yet: the account must be confirmed by email before signing in
            if (activated) afterAuth(scope, manager, onAccountChanged, busy, notice, mode, refreshTick, error)
            else {
                // With afterAuth skipped on this path, busy is reset here so the button label
                // stops showing OrbitDots.
                setBusy(busy, false)
                setMode(mode, Mode.SignIn)
                setNotice(notice, "Account created — check your email to confirm it, then sign in.")
            }
        }
        .onFailure { fail(busy, error, it) }
}
