/*
 * Wires PasswordVisibilityToggle to the password flag; each click hands setShowPassword the
 * negation of its current value.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowPasswordToggle(showPassword: MutableState<Boolean>) = PasswordVisibilityToggle(showPassword.value) {
    setShowPassword(showPassword, !showPassword.value)
}
