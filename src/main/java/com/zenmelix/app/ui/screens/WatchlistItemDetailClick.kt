/*
 * Click handler that opens detail for a watchlist item, passing the item's own addon id, type and
 * meta id.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.WatchlistItem

internal class WatchlistItemDetailClick(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val item: WatchlistItem,
) : () -> Unit {
    override operator fun invoke(): Unit {
        onOpenDetail(item.addonId, item.type, item.metaId)
    }
}
