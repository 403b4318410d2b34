/*
 * Gives the set-new-password button its text, which shows a saving message while busy is true.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SetNewPasswordButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Saving…" else "Set new password")
}
