package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmelix.app.ui.components.EmptyState

/**
 * The "No addons installed" empty state. Its button resets [vm] and opens the install dialog
 * through [showDialog].
 */
@Composable
internal fun LazyItemScope.EmptyAddonsItem(
    vm: AddonsViewModel,
    showDialog: MutableState<Boolean>,
) {
    // Same reset-then-open order as the install button's blank-URL branch, so both ways in open
    // the same dialog state.
    EmptyState(
        title = "No addons installed",
        description = "Paste an addon manifest URL above to get started.",
        actionLabel = "Browse addons",
        onAction = {
            vm.reset()
            showDialog.value = true
        },
    )
}
