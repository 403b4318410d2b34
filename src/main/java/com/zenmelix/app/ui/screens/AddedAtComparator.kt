/*
 * Orders list items newest first by addedAt, because b is compared before a.
 */
package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.db.CustomListItem

class AddedAtComparator : Comparator<CustomListItem> {
    override fun compare(a: CustomListItem, b: CustomListItem): Int =
        compareValues(b.addedAt, a.addedAt)
}
