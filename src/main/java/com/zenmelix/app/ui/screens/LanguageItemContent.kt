/*
 * Draws one language row, a radio button beside the name, bound to a shared selection that holds a
 * language code. Callers build it with the list and the state, then call invoke for an index from
 * inside a lazy item scope, which is why invoke is a member extension on LazyItemScope.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

internal class LanguageItemContent(
    private val items: List<Pair<String, String>>,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each pair is code first, then display name, and the index must lie within items.
        val (code, name) = items[index]
        // One lambda serves both the row click and the radio click, so either path stores this
        // row's code.
        val select = { selected.value = code }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = select)
                .tvFocusRing(RoundedCornerShape(10.dp))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // With items en then de and selection "de", only the second row's radio is on.
            RadioButton(
                selected = selected.value == code,
                onClick = select,
                colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent)
            )
            Spacer(Modifier.width(12.dp))
            Text(name, color = textPrimary)
        }
    }
}
