/*
 * Draws one selectable row for a PlayerChoice: a radio button, then the choice's label with a
 * smaller blurb beneath it. The row keeps no selection state of its own. It compares its choice
 * with the caller's selected value and reports taps through onSelect, so the radio only changes
 * once the caller updates selected.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.PlayerChoice
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

@Composable
internal fun PlayerChoiceItem(
    choice: PlayerChoice,
    selected: PlayerChoice,
    onSelect: (PlayerChoice) -> Unit,
) {
    // Both the row and the radio button call onSelect with the same choice, so a tap anywhere on
    // the row selects it. Padding comes last in the chain, so the click area and the focus ring
    // also cover the 8 dp of vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(choice) }
            // Focus ring so a TV remote can move through the list with the D-pad.
            .tvFocusRing(RoundedCornerShape(10.dp))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected == choice,
            onClick = { onSelect(choice) },
            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(choice.label, color = TextPrimary)
            Spacer(Modifier.height(2.dp))
            Text(
                choice.blurb,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
