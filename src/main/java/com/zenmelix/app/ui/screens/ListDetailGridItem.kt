package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.db.CustomListItem
import kotlinx.coroutines.CoroutineScope

private class ListDetailGridItem(
    private val items: List<CustomListItem>,
    private val onOpenDetail: (String, String, String?) -> Unit,
    private val scope: CoroutineScope,
    private val listsRepository: CustomListsRepository,
    private val listId: String,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedKeysDelegate: MutableState<Set<String>>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        gridScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Bits under mask 6 are zero when the caller could not say whether gridScope changed, so
        // the composer is asked: 4 means changed, 2 means the same.
        if ((changed and 6) == 0) dirty = changed or (if (composer.changed(gridScope)) 4 else 2)
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
            // Skipping needs both gridScope and index reported as the same and the composer
            // allowing it. Any change recomposes the item.
            if (((dirty and 0x93) == 0x92) && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            }
            // index must be below items.size or this throws.
            val item = items[index]
            // Closed at the end. Every start must meet its end, and the three inner groups must
            // keep this order so each remembered value is read back from its own slot.
            composer.startReplaceGroup(-1772562841)
            val preview = MetaPreview(
                metaId = item.metaId,
                type = item.type,
                name = item.name,
                poster = item.poster,
            )
            val onRemove = "Remove ${item.name} from list"
            composer.startReplaceGroup(-1581192257)
            // Rebuilt only when item or onOpenDetail differ. A new selectingDelegate or
            // selectedKeysDelegate keeps the old action.
            val openDetailChanged = composer.changed(item) or composer.changed(onOpenDetail)
            val rememberedOpenDetail = composer.rememberedValue()
            // Empty means nothing has been stored yet, as on first composition.
            val openDetail: () -> Unit = if (openDetailChanged || rememberedOpenDetail === Composer.Companion.Empty) {
                val value = OpenItemDetailAction(item, onOpenDetail, selectingDelegate, selectedKeysDelegate)
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedOpenDetail as () -> Unit
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1581181712)
            // scope and listsRepository are compared by identity, listId and item by equality.
            val removeChanged = composer.changedInstance(scope) or
                composer.changedInstance(listsRepository) or
                composer.changed(listId) or
                composer.changed(item)
            val rememberedRemove = composer.rememberedValue()
            val remove: () -> Unit = if (removeChanged || rememberedRemove === Composer.Companion.Empty) {
                val value = RemoveFromListAction(
                    scope = scope,
                    listsRepository = listsRepository,
                    listId = listId,
                    item = item,
                )
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedRemove as () -> Unit
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1581185081)
            val toggleChanged = composer.changed(item)
            val rememberedToggle = composer.rememberedValue()
            val toggle: () -> Unit = if (toggleChanged || rememberedToggle === Composer.Companion.Empty) {
                val value = SelectItemAction(item, selectingDelegate, selectedKeysDelegate)
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedToggle as () -> Unit
            }
            composer.endReplaceGroup()
            // `$changed` 0 gives no change information, so the callee checks every argument
            // itself.
            PosterWithRemoveAction(
                item = preview,
                onRemoveLabel = onRemove,
                openDetail = openDetail,
                onRemove = remove,
                onSelect = toggle,
                `$composer` = composer,
                `$changed` = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
