/*
 * Click action that opens an entry's detail as type "series", passing its addonId and metaId.
 */
package com.zenmelix.app.ui.screens

internal class UpcomingOpenDetailAction(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val entry: ComingUpEntry
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(entry.addonId, "series", entry.metaId)
    }
}
