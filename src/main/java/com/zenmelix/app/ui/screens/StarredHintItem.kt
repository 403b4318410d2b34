/*
 * Shows a small hint line about starred addons only when at least one visible addon is starred;
 * otherwise the item emits nothing and takes no space.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.StarredHintItem(visibleAddons: List<InstalledAddon>) {
        // Only the visible list is checked, so starred addons missing from it do not bring up the
        // hint.
        if (visibleAddons.any { it.starred }) {
            androidx.compose.material3.Text(
                "★ Starred addons are tried first for streams and autoplay.",
                color = TextSecondary.copy(alpha = .7f),
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
}
