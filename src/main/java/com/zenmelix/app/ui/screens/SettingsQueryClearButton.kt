/*
 * Shows a small icon button that empties the settings search query. It writes an empty string to
 * the shared MutableState, so composables reading that state recompose with the cleared text.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.theme.textSecondary

@Composable
fun SettingsQueryClearButton(settingsQuery: MutableState<String>) {
  // The button shows only an icon, so the "Clear" content description is the only text
  // accessibility services can read for it.
  IconButton(
      onClick = { settingsQuery.value = "" },
      content = {
        Icon(
            painter = painterResource(id = 2131231034),
            contentDescription = "Clear",
            tint = textSecondary,
            modifier = Modifier.size(16.dp),
        )
      },
  )
}
