/*
 * Click handler that opens detail for a coming-up entry as a series, using its addon and meta ids.
 */
package com.zenmelix.app.ui.screens

internal class ComingUpDetailClick(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val entry: ComingUpEntry,
) : () -> Unit {
    override operator fun invoke(): Unit {
        onOpenDetail(entry.addonId, "series", entry.metaId)
    }
}
