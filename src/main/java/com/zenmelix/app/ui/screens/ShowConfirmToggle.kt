/*
 * Wires PasswordVisibilityToggle to the confirm flag; each click hands setShowConfirm the negation
 * of its current value.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowConfirmToggle(showConfirm: MutableState<Boolean>) = PasswordVisibilityToggle(showConfirm.value) {
    setShowConfirm(showConfirm, !showConfirm.value)
}
