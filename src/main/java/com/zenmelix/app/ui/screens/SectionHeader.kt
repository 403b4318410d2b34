/*
 * A composable lazy-list item that draws a section header. Its text depends only on the stored
 * heroItem: when heroItem is non-null the header reads "Up next & finished", and when it is null
 * it reads "Active". The header is a semibold small title with a little top padding.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.ui.theme.textPrimary

private class SectionHeader(
    private val heroItem: DownloadItem?,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(
            text = if (heroItem != null) "Up next & finished" else "Active",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = textPrimary,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
