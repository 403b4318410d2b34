/*
 * Builds the audio language picker as a lazy list: a fixed row that clears the choice, then one
 * row per available language. Every row reads and writes the same selected state, so the radio
 * that shows as on is the one matching its current value, and the dialog that owns the state
 * decides when to keep it.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

@Composable
internal fun LanguageDialogContent(
    availableLanguages: List<Pair<String, String>>,
    // Owned by the dialog, which stores it on confirm. Null means no language is chosen.
    selected: MutableState<String?>,
) {
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item(contentType = NoItemContentType) {
            NotSetLanguageItem(selected = selected)
        }

        // Each pair is used as its own item key, so the list must not repeat a pair, since lazy
        // list keys have to be unique.
        items(
            count = availableLanguages.size,
            key = LanguageItemKey(key = { it }, items = availableLanguages),
            contentType = LanguageItemType(
                contentType = NoItemContentType,
                items = availableLanguages
            )
        ) { index ->
            with(LanguageItemContent(items = availableLanguages, selected = selected)) {
                // with supplies the LanguageItemContent receiver, so its LazyItemScope extension
                // can be called for this index.
                invoke(index)
            }
        }
    }
}

/** Row that clears the audio language selection. */
@Composable
private fun LazyItemScope.NotSetLanguageItem(selected: MutableState<String?>) {
    // Clicking the row or its radio sets the selection to null, which turns this radio on and
    // every language radio off, because their codes are never null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { selected.value = null }
            .tvFocusRing(RoundedCornerShape(10.dp))
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected.value == null,
            onClick = { selected.value = null },
            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent)
        )
        Spacer(Modifier.width(12.dp))
        Text("Not set", color = textPrimary)
    }
}
