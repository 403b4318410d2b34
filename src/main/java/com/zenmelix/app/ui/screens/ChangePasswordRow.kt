/*
 * Shows the navigation row for changing the password. The subtitle switches to a done message once
 * pwDone is true, and each click flips changeOpen, so a second click closes what the first one
 * opened.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChangePasswordRow(
    private val pwDone: MutableState<Boolean>,
    private val changeOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        SettingsNavRow(
            icon = Icons.Filled.Lock,
            title = "Change password",
            subtitle = if (pwDone.value) "Password changed" else "Keep your account secure",
            onClick = remember {
                { changeOpen.value = !changeOpen.value }
            }
        )
    }
}
