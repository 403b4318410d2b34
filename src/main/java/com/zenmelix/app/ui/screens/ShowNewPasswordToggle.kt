/*
 * Connects the visibility icon of the new-password field to showNewPassword. The remembered
 * callback inverts the state, so each tap alternates between showing and hiding the text.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ShowNewPasswordToggle(
    private val showNewPassword: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        PasswordVisibilityToggle(
            visible = showNewPassword.value,
            onToggle = remember(showNewPassword) {
                { showNewPassword.value = !showNewPassword.value }
            }
        )
    }
}
