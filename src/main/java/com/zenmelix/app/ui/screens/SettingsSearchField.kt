/*
 * Draws the pill-shaped search box for a lazy settings list and writes every keystroke straight
 * into the query state it is given. Any other composable that reads the same MutableState
 * recomposes as the user types. The field's own fill and borders are made transparent so that the
 * glass-styled box behind it shows through.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

internal class SettingsSearchField(
    private val settingsQuery: MutableState<String>
) {
    /**
     * Reading settingsQuery.value here subscribes this composable to the state, so each edit
     * re-runs it and decides again whether the clear button appears.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The outer box carries the padding and the liquid glass backdrop with the same 50 percent
        // rounding as the field, so the field's outline matches its background.
        Box(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 16.dp,
                vertical = 8.dp
            ).liquidGlass(
                shape = RoundedCornerShape(percent = 50)
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // The raw text is stored untrimmed, with any leading and trailing spaces kept.
            OutlinedTextField(
                value = settingsQuery.value,
                onValueChange = { settingsQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search settings", color = textSecondary) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = textSecondary) },
                // The clear button is only shown while there is a query
                trailingIcon = if (settingsQuery.value.isNotEmpty()) {
                    { SettingsQueryClearButton(settingsQuery) }
                } else {
                    // Passing null rather than an empty lambda leaves the trailing slot out
                    // entirely while the query is empty.
                    null
                },
                singleLine = true,
                shape = RoundedCornerShape(percent = 50),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = LocalPalette.current.accent,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                )
            )
        }
    }
}
