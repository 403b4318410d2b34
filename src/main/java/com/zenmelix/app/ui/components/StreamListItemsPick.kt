/*
 * Ties one stream to a pick callback, giving a function with no arguments that forwards it.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

internal class StreamListItemsPick(
    private val onPick: (StreamItem) -> Unit,
    private val stream: StreamItem
) : () -> Unit {
    override fun invoke() {
        onPick(stream)
    }
}
