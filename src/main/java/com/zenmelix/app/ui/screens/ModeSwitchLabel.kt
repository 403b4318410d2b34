/*
 * Labels the mode toggle with the mode it switches to, not the current mode.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ModeSwitchLabel(mode: MutableState<Mode>) {
    // Every mode other than SignIn, ResetVerify included, shows "Sign in".
    Text(if (mode.value == Mode.SignIn) "Create account" else "Sign in")
}
