package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenmelix.app.data.db.InstalledAddon

internal class AddonsListItemContent(private val items: kotlin.collections.List<InstalledAddon>, private val visibleOrdered: kotlin.collections.List<InstalledAddon>, private val vm: AddonsViewModel, private val selectionMode: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val addon = items[index]
        // Position is found by id in visibleOrdered, so it need not equal the index into items.
        val idx = visibleOrdered.indexOfFirst { other -> other.id == addon.id }
        val selecting = selectionMode.value
        val isSelected = selectedIds.value.contains(addon.id)

        // Each row callback is remembered and only rebuilt when its inputs change.
        // The selection toggle captures only addon and selectedIds, so only a change to addon
        // rebuilds it.
        val onToggleSelected = remember(addon) { AddonSelectionToggle(addon, selectedIds) }
        val onToggleEnabled = remember(vm, addon) { AddonEnabledChange(vm, addon) }
        val onRemove = remember(vm, addon) { RemoveAddonAction(vm, addon) }
        val onRefresh = remember(vm, addon) { RefreshAddonAction(vm, addon) }
        // A retry after a failed refresh is another refresh of the same addon.
        val onRetry = remember(vm, addon) { RefreshAddonAction(vm, addon) }
        val onToggleStar = remember(vm, addon) { { vm.toggleStar(addon) } }

        // Read on every recomposition rather than remembered, so refresh state and notes follow
        // the view model.
        val refreshing = vm.refreshingIds.contains(addon.id)
        val note = vm.refreshNotes.get(addon.id)

        // The move callbacks also capture visibleOrdered, so a reordered list rebuilds them
        // instead of moving against old positions.
        val onMoveUp = remember(vm, addon, visibleOrdered) { MoveUpAddonAction(vm, addon, visibleOrdered) }
        val onMoveDown = remember(vm, addon, visibleOrdered) { MoveDownAddonAction(vm, addon, visibleOrdered) }

        // With 3 visible rows, idx 0 can only move down and idx 2 only up.
        AddonCard(addon = addon, refreshing = refreshing, note = note, canMoveUp = idx > 0, canMoveDown = idx < visibleOrdered.size - 1, selectionMode = selecting, isSelected = isSelected, onToggleEnabled = onToggleEnabled, onRemove = onRemove, onRefresh = onRefresh, onRetry = onRetry, onToggleSelected = onToggleSelected, onMoveUp = onMoveUp, onMoveDown = onMoveDown, onToggleStar = onToggleStar)
    }
  }
