/*
 * Renders the import button's bold, accent-coloured label, which reads as in progress while the
 * shared adding flag is true.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.zenmelix.app.ui.theme.LocalPalette

@Composable
fun RowScope.M3uImportButtonLabel(adding: MutableState<Boolean>) {
    // Reading adding.value here recomposes the label when M3uImportJob clears the flag.
    Text(
        if (adding.value) "Importing…" else "Import",
        color = LocalPalette.current.accent,
        fontWeight = FontWeight.Bold,
    )
}
