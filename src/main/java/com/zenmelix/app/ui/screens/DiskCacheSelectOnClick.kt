/*
 * A click callback that stores its fixed mb value into the selected state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DiskCacheSelectOnClick(
    private val mb: Int,
    private val selected: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selected.value = mb
    }
}
