package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenmelix.app.data.db.InstalledAddon

internal class AddonsListItemContent(private val items: kotlin.collections.List<InstalledAddon>, private val visibleOrdered: kotlin.collections.List<InstalledAddon>, private val vm: AddonsViewModel, private val selectionMode: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
      `$this$items`: LazyItemScope,
      index: Int,
      `$composer`: Composer,
      `$changed`: Int
    ) {
      sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
      var `$dirty` = `$changed`
      // If the caller left the scope bits (0x6) unset, the composer is asked: 4 marks changed, 2
      // unchanged.
      if ((`$changed` and 0x6 and 0x6 and 0x6 and 0x6) == 0) `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
      if ((`$changed` and 0x30) == 0) `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
      // The row is skipped only when scope and index both read as unchanged and the composer
      // permits skipping.
      if ((`$dirty` and 0x93) != 0x92 || !`$composer`.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val addon = items[index]
        // Every group opened here must be closed in the same order, including this one after
        // AddonCard.
        `$composer`.startReplaceGroup(-1516268094)
        // Position is found by id in visibleOrdered, so it need not equal the index into items.
        val idx = visibleOrdered.indexOfFirst { other -> other.id == addon.id }
        val selecting = addonsSelectionModeOf(selectionMode)
        val isSelected = addonsSelectedIdsOf(selectedIds).contains(addon.id)

        // Each row callback is remembered and only rebuilt when its inputs change.
        `$composer`.startReplaceGroup(-1018735166)
        // The selection toggle captures only addon and selectedIds, so only a change to addon
        // rebuilds it.
        val toggleSelectedInvalid = `$composer`.changed(addon)
        var onToggleSelected = `$composer`.rememberedValue()
        if (toggleSelectedInvalid || onToggleSelected === Composer.Empty) {
          onToggleSelected = com.zenmelix.app.ui.screens.selectionToggleAction(addon, selectedIds)
          `$composer`.updateRememberedValue(onToggleSelected)
        }
        `$composer`.endReplaceGroup()

        `$composer`.startReplaceGroup(-1018725367)
        val toggleEnabledInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon)
        var onToggleEnabled = `$composer`.rememberedValue()
        if (toggleEnabledInvalid || onToggleEnabled === Composer.Empty) {
          onToggleEnabled = com.zenmelix.app.ui.screens.addonClickAction(vm, addon)
          `$composer`.updateRememberedValue(onToggleEnabled)
        }
        `$composer`.endReplaceGroup()

        `$composer`.startReplaceGroup(-1018723295)
        val removeInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon)
        var onRemove = `$composer`.rememberedValue()
        if (removeInvalid || onRemove === Composer.Empty) {
          onRemove = com.zenmelix.app.ui.screens.addonRemoveAction(vm, addon)
          `$composer`.updateRememberedValue(onRemove)
        }
        `$composer`.endReplaceGroup()

        `$composer`.startReplaceGroup(-1018721531)
        val refreshInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon)
        var onRefresh = `$composer`.rememberedValue()
        if (refreshInvalid || onRefresh === Composer.Empty) {
          onRefresh = com.zenmelix.app.ui.screens.addonUpdateAction(vm, addon)
          `$composer`.updateRememberedValue(onRefresh)
        }
        `$composer`.endReplaceGroup()

        `$composer`.startReplaceGroup(-1018719545)
        val retryInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon)
        var onRetry = `$composer`.rememberedValue()
        if (retryInvalid || onRetry === Composer.Empty) {
          onRetry = com.zenmelix.app.ui.screens.addonRetryAction(vm, addon)
          `$composer`.updateRememberedValue(onRetry)
        }
        `$composer`.endReplaceGroup()

        // Read on every recomposition rather than remembered, so refresh state and notes follow
        // the view model.
        val refreshing = vm.refreshingIds.contains(addon.id)
        val note = vm.refreshNotes.get(addon.id)

        `$composer`.startReplaceGroup(-1018713423)
        // The move callbacks also capture visibleOrdered, so a reordered list rebuilds them
        // instead of moving against old positions.
        val moveUpInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon) or `$composer`.changedInstance(visibleOrdered)
        var onMoveUp = `$composer`.rememberedValue()
        if (moveUpInvalid || onMoveUp === Composer.Empty) {
          onMoveUp = com.zenmelix.app.ui.screens.addonMoveUpAction(vm, addon, visibleOrdered)
          `$composer`.updateRememberedValue(onMoveUp)
        }
        `$composer`.endReplaceGroup()

        `$composer`.startReplaceGroup(-1018711149)
        val moveDownInvalid = `$composer`.changedInstance(vm) or `$composer`.changed(addon) or `$composer`.changedInstance(visibleOrdered)
        var onMoveDown = `$composer`.rememberedValue()
        if (moveDownInvalid || onMoveDown === Composer.Empty) {
          onMoveDown = com.zenmelix.app.ui.screens.addonMoveDownAction(vm, addon, visibleOrdered)
          `$composer`.updateRememberedValue(onMoveDown)
        }
        `$composer`.endReplaceGroup()

        // Remembered values come back untyped, and the casts restore the types stored above. With
        // 3 visible rows, idx 0 can only move down and idx 2 only up.
        com.zenmelix.app.ui.screens.AddonCard(addon = addon, refreshing = refreshing, note = note, canMoveUp = idx > 0, canMoveDown = idx < visibleOrdered.size - 1, selectionMode = selecting, isSelected = isSelected, onToggleEnabled = onToggleEnabled as (Boolean) -> Unit, onRemove = onRemove as () -> Unit, onRefresh = onRefresh as () -> Unit, onRetry = onRetry as () -> Unit, onToggleSelected = onToggleSelected as () -> Unit, onMoveUp = onMoveUp as () -> Unit, onMoveDown = onMoveDown as () -> Unit, `$composer` = `$composer`, `$changed` = 0, `$changed1` = 0, `$changed2` = 0)
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // A skipped row keeps its previous output unchanged.
        `$composer`.skipToGroupEnd()
      }
    }
  }
