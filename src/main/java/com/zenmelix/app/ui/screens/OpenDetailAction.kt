/*
 * A no-argument action that hands the item's addon id, meta type and meta id to onOpenDetail.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CachedMeta

internal class OpenDetailAction(
    private val onOpenDetail: (String, String, String) -> Unit,
    private val item: CachedMeta,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail.invoke(item.addonId, item.meta.type, item.meta.id)
    }
}
