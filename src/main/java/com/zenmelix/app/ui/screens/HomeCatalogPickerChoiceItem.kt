/*
 * Renders one row of the home catalog picker as a composable item that a lazy list calls by index.
 * The content lambda looks up the choice at that index and marks it selected when its addonId
 * equals providerIdState's current value. It then draws a radio button, the addon name and the
 * catalog count. The row click and the radio click each get their own handler, built from the same
 * selected flag, settings, choice and two shared states. Selection is read from providerIdState
 * during composition, so a change to it recomposes the rows that read it.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary

// One selectable addon row of the home catalog picker list.
class HomeCatalogPickerChoiceItem(
    private val items: List<StreamRepository.HomeCatalogChoice>,
    private val settings: SettingsStore,
    private val providerIdState: MutableState<String?>,
    private val changedState: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * The index must lie within items, or items.get throws. For example, if providerIdState holds
     * "x", only the choice with addonId "x" is selected and its name is drawn in TextPrimary. A
     * choice with three catalogs shows the label "3 catalogs".
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val choice = items.get(index)
        val selected = choice.addonId == providerIdState.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(selected, settings, choice) {
                        // The remember keys are selected, settings and choice, so the handler is
                        // rebuilt whenever this row's selection flips or the row shows a different
                        // choice. The two MutableState holders are not keys because this instance
                        // keeps the same ones for its whole lifetime.
                        HomeCatalogPickerChoiceClick(
                            selected = selected,
                            settings = settings,
                            choice = choice,
                            providerIdState = providerIdState,
                            changedState = changedState,
                        )
                    }
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                RadioButton(
                    selected = selected,
                    onClick = remember(selected, settings, choice) {
                        // The radio button gets a separate handler type, built from the same
                        // inputs and remember keys as the row's handler.
                        HomeCatalogPickerChoiceRadioClick(
                            selected = selected,
                            settings = settings,
                            choice = choice,
                            providerIdState = providerIdState,
                            changedState = changedState,
                        )
                    },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = TextSecondary
                    ),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = choice.addonName,
                    color = if (selected) TextPrimary else TextSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "${choice.catalogs.size} catalogs",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            },
        )
    }

    /**
     * Passes scope, index, composer and change flags through unchanged, so the row composes under
     * the lazy list's own composer.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A composable LazyItemScope.(Int) -> Unit takes the composer and change flags as extra arguments.
        @Suppress("UNCHECKED_CAST")
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
