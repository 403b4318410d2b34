/*
 * Shows a tracking write outcome's message as a row in a lazy list: a 10 dp gap, then the message
 * text. Being private, it is reachable only from code in this file.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.TrackingWrites

private class OutcomeMessageItem(
    private val outcome: TrackingWrites.Outcome,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        // The message is shown as it stands, in medium body style with 4 dp above and below.
        Text(
            text = outcome.message,
            color = Color(0xFFF87171),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }
}
