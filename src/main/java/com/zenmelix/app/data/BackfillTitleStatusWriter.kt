/*
 * Saves backfilled artwork for one title status item by upserting a copy that carries the new
 * poster and logo.
 */
package com.zenmelix.app.data

import com.zenmelix.app.data.db.TitleStatusItem

class BackfillTitleStatusWriter(private val repository: StreamRepository, private val item: TitleStatusItem) : suspend (String?, String?) -> Unit {
    override suspend operator fun invoke(poster: String?, logo: String?) {
        repository.db.titleStatusDao().upsert(item.copy(poster = poster, logo = logo))
    }
}
