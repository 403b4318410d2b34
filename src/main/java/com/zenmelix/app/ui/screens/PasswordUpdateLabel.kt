/*
 * Supplies a password button label that reads "Saving…" while pwBusy is true. As a RowScope
 * extension, it can only be called inside row content.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordUpdateLabel(
    private val pwBusy: MutableState<Boolean>
) {
    @Composable
    fun RowScope.invoke() {
        Text(text = if (pwBusy.value) "Saving…" else "Update password")
    }
}
