/*
 * Wires PasswordVisibilityToggle to the caller's showResetPassword state, so each toggle flips
 * that shared boolean.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggleContent(showResetPassword: MutableState<Boolean>) {
    PasswordVisibilityToggle(visible = showResetPassword.value) {
        showResetPassword.value = !showResetPassword.value
    }
}
