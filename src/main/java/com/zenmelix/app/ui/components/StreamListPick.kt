/*
 * Ties one stream to its pick callback; StreamCardItem passes the result to a card as its click
 * handler.
 */
package com.zenmelix.app.ui.components

import com.zenmelix.app.data.StreamItem

internal class StreamListPick(
    private val onPick: (StreamItem) -> Unit,
    private val stream: StreamItem
) : () -> Unit {
    override fun invoke() {
        onPick(stream)
    }
}
