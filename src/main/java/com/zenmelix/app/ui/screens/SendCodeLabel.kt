/*
 * Text for the send-code button. It shows a progress label while busy is true and recomposes when
 * busy changes, because busy.value is read here.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SendCodeLabel(busy: MutableState<Boolean>) {
    Text(
        if (busy.value) {
            "Sending…"
        } else {
            "Send code"
        },
    )
}
