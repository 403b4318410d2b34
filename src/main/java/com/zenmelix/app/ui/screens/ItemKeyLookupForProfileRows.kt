/*
 * Maps an index to its row's key through key(items[index]); indices outside items throw.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.ProfileRow

internal class ItemKeyLookupForProfileRows(
    private val items: List<ProfileRow>,
    private val key: (ProfileRow) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
