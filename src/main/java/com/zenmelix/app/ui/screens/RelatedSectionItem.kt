/*
 * Adds one lazy-list entry that shows a related section as a title, then a horizontal row of
 * poster cards, then a small spacer. Tapping a card opens its detail. The card's second callback
 * stores that card in the shared relatedSheetTarget state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.RelatedSection
import com.zenmelix.app.ui.components.PosterCard
import com.zenmelix.app.ui.components.SectionTitle

internal fun LazyListScope.RelatedSectionItem(
    section: RelatedSection,
    meta: MetaDetail,
    onOpenDetail: (String, String?, String?) -> Unit,
    addonId: String?,
    relatedSheetTarget: MutableState<MetaPreview?>,
) {
    item {
        SectionTitle(section.title)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Duplicate ids are dropped before keying, because a lazy row rejects repeated keys.
            // Only the first card with each id is kept.
            items(
                items = section.metas.distinctBy { it.id },
                key = { it.id },
            ) { related ->
                PosterCard(
                    related,
                    { onOpenDetail(related.type.ifBlank { meta.type }, related.id, addonId) },
                    { relatedSheetTarget.value = related },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
