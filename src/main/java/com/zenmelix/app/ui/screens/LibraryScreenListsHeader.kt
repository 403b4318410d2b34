/*
 * Draws the My Lists section header as a lazy list item. A bold title fills the row, and a
 * clickable See all label in the palette accent calls onGoToLists.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary

@Composable
internal fun LazyItemScope.LibraryScreenListsHeader(palette: AppPalette, onGoToLists: () -> Unit) {
        // The padding covers only the start, top and end, so the row has no space below it.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title all the width the link leaves, which pushes See all to the end
        // edge.
        Text("My Lists", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Text("See all", color = palette.accent, style = MaterialTheme.typography.labelLarge, modifier = Modifier.clickable { onGoToLists() }) }
}
