/*
 * Renders one filter chip for each label. A chip shows as selected when the shared tab index
 * equals the position of the tab whose first element equals the label, and clicking it stores that
 * position.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServiceTabChipItem(
    private val items: List<String>,
    private val tabs: List<kotlin.Pair<String, *>>,
    private val tabIndex: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val label = items[index]
        // Position of the tab with this label, -1 if none matches
        val tabPosition = tabs.indexOfFirst { it.first == label }
        // For example, with tabs A and B, label B gives position 1. Its chip is selected when
        // getServiceTabIndex returns 1, and clicking it stores 1.
        SimklFilterChip(
            label,
            getServiceTabIndex(tabIndex) == tabPosition,
            ServiceTabSelectAction(tabPosition, tabIndex),
        )
    }
}
