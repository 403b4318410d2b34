/*
 * Labels the resend-code button and appends the remaining cooldown as minutes:seconds while
 * resendIn is positive.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResendCodeButtonLabel(resendIn: MutableState<Int>) {
    // For example, 75 shows 1:15 and 5 shows 0:05, because the seconds are zero-padded to two
    // digits.
    val label = if (resendIn.value > 0) {
        "Resend code (${resendIn.value / 60}:${"%02d".format(resendIn.value % 60)})"
    } else {
        "Resend code"
    }
    Text(label)
}
