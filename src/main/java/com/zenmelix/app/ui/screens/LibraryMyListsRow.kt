/*
 * Composable lazy-list row that previews the user's custom lists as collage cards, and each card
 * opens its list by id when clicked. It reads the lists through a Compose State, so the row
 * recomposes when that state changes.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.db.CustomList

internal class LibraryMyListsRow(
    private val myLists: State<List<CustomList>>,
    private val listsRepository: CustomListsRepository,
    private val onOpenList: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope): Unit {
        // Top alignment keeps cards of different heights lined up along their top edges.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the first two lists are shown. Each card has weight 1f, so two cards split the
            // row evenly, and with zero lists the row is empty.
            myLists.value.take(2).forEach { list ->
                ListCollageCard(
                    list = list,
                    listsRepository = listsRepository,
                    onClick = { onOpenList(list.id) },
                    modifier = Modifier.weight(1f),
                )
            }
            // Keeps a single card at half width
            if (myLists.value.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
