/*
 * Click handler that sets the shared sheet target to a series MetaPreview built from an up-next
 * card's key, name and poster.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.MetaPreview

internal class UpNextSheetOpen(
    private val card: UpNextCard,
    private val sheetTarget: MutableState<MetaPreview?>,
) : () -> Unit {
    override operator fun invoke(): Unit {
        sheetTarget.value = MetaPreview(card.key, "series", card.name, card.poster)
    }
}
