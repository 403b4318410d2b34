/*
 * Shows the Simkl entry of a lazy settings list as a folded card wrapping the Simkl fold content.
 * A non-blank token gives "Linked", or "Linked as x" when username x is stored; otherwise the
 * fixed tagline shows.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.runtime.Composable
import com.zenmelix.app.data.SettingsStore

class SimklItem(private val settings: SettingsStore) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = FoldedIntegration(
        icon = Icons.Filled.CloudQueue,
        title = "Simkl",
        subtitle = (settings.simklToken?.takeIf { it.isNotBlank() })
            ?.let { "Linked${settings.simklUsername?.let { u -> " as $u" }.orEmpty()}" }
            ?: "Library in five statuses",
    ) { SimklFoldContent(settings) }
}
