/*
 * A click action that writes its fixed index into the shared tab state through setServiceTabIndex.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ServiceTabSelectAction(
    private val index: Int,
    private val tabIndex: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        setServiceTabIndex(tabIndex, index)
    }
}
