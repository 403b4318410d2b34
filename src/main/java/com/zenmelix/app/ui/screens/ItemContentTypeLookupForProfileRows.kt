/*
 * Turns a per-row content-type function into an index lookup by applying it to items[index].
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.ProfileRow

internal class ItemContentTypeLookupForProfileRows(
    private val items: List<ProfileRow>,
    private val contentType: (ProfileRow) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
