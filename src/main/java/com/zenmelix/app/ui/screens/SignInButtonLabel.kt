/*
 * Fills a sign-in button's row with OrbitDots while busy is true, and otherwise with a text label
 * chosen by mode.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.components.OrbitDots

@Composable
internal fun RowScope.SignInButtonLabel(
    busy: MutableState<Boolean>,
    mode: MutableState<Mode>,
) {
    // Reading both values here makes Compose redraw this label whenever busy or mode changes.
    if (busy.value) {
        OrbitDots(Modifier.size(20.dp))
    } else {
        // Any mode other than Mode.SignIn shows "Create account".
        Text(if (mode.value == Mode.SignIn) "Sign in" else "Create account")
    }
}
