/*
 * Calls onBack only when the dismiss count read from state differs from baseline.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.State

internal fun handlePipDismiss(
    baseline: Long,
    onBack: () -> Unit,
    dismissCount: State<Long>,
) {
    if (readPipDismissCount(dismissCount) != baseline) {
        onBack()
    }
}
