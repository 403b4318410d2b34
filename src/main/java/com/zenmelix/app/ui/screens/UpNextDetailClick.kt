/*
 * Click handler that opens series detail for an up-next card by its key, passing an empty string
 * first.
 */
package com.zenmelix.app.ui.screens

internal class UpNextDetailClick(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val card: UpNextCard,
) : () -> Unit {
    override operator fun invoke(): Unit {
        onOpenDetail("", "series", card.key)
    }
}
