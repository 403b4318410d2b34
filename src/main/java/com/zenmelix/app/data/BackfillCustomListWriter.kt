/*
 * Saves backfilled artwork for one custom list item by inserting a copy that carries the new
 * poster and logo.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.CustomListItem

class BackfillCustomListWriter(private val repository: StreamRepository, private val item: CustomListItem) : suspend (String?, String?) -> Unit {
    override suspend operator fun invoke(poster: String?, logo: String?) {
        repository.db.customListDao().insertItems(listOf(item.copy(poster = poster, logo = logo)))
    }
}
