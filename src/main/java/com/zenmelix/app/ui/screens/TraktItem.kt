/*
 * Shows the Trakt entry of a lazy settings list as a folded card wrapping the Trakt fold content.
 * A non-blank access token gives "Linked", or "Linked as x" when username x is stored; otherwise
 * the fixed tagline shows.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.SettingsStore

class TraktItem(private val settings: SettingsStore) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = FoldedIntegration(
        icon = Icons.Filled.Sync,
        title = "Trakt",
        subtitle = (settings.traktAccessToken?.takeIf { it.isNotBlank() })
            ?.let { "Linked${settings.traktUsername?.let { u -> " as $u" }.orEmpty()}" }
            ?: "Watchlist, lists & watched marks",
    ) { TraktFoldContent(settings) }
}
