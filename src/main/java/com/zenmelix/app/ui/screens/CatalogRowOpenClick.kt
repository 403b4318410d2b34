/*
 * Click handler that opens a detail view by passing the row's addon id and the meta's type and id
 * to onOpenDetail.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview

internal class CatalogRowOpenClick(
    private val onOpenDetail: (addonId: String, type: String, id: String) -> Unit,
    private val row: CatalogRow,
    private val meta: MetaPreview,
) : Function0<Unit> {
    override fun invoke() {
        onOpenDetail(row.addonId, meta.type, meta.id)
    }
}
