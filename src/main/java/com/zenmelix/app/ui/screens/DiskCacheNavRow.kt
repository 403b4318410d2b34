/*
 * Shows a tappable row for the disk cache setting. Its subtitle reads settings.diskCacheMb on each
 * composition and formats it with diskCacheName.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.diskCacheName

internal class DiskCacheNavRow(
    private val settings: SettingsStore,
    private val diskCacheOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A tap only sets diskCacheOpen to true, and nothing here sets it back to false. The click
        // lambda is remembered with no key, so it lasts as long as the row stays in the
        // composition.
        SettingsNavRow(
            icon = Icons.Filled.Storage,
            title = "Disk cache",
            subtitle = "Cache played media on device: ${diskCacheName(settings.diskCacheMb)}",
            onClick = remember { { diskCacheOpen.value = true } },
        )
    }
}
