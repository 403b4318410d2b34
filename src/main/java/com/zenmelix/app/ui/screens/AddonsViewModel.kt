/*
 * Turns Addons screen actions into repository calls, each launched in viewModelScope, and exposes
 * three Compose state values for the UI to read. addState is shared by single adds and bundle
 * imports and carries progress and error text. refreshingIds and refreshNotes track refreshes per
 * addon id. Reordering works by swapping order with a neighbour inside whatever sibling list the
 * caller passes.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmelix.app.data.AddonRefreshOutcome
import com.zenmelix.app.data.AddonShare
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.StremioApi
import com.zenmelix.app.data.db.InstalledAddon
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Backs the Addons screen: adds an addon from a URL, imports shared bundles,
 * refreshes, enables/disables, stars, reorders and removes installed addons.
 */
class AddonsViewModel(private val repo: StreamRepository) : ViewModel() {
    /**
     * Adding while an add or import runs and Error with a message on failure. Only reset() or a
     * later add or import clears an error.
     */
    var addState by mutableStateOf<AddUiState>(AddUiState.Idle)
        private set

    /** IDs of addons currently being refreshed. */
    var refreshingIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Per-addon last refresh result, keyed by addon id. */
    var refreshNotes by mutableStateOf<Map<String, RefreshNote>>(emptyMap())
        private set

    fun addAddon(url: String, onDone: () -> Unit) {
        viewModelScope.launch {
            addState = AddUiState.Adding
            // onDone runs only on success, so the caller's follow-up is skipped when the add
            // fails.
            repo.addAddonFromUrl(url)
                .onSuccess {
                    addState = AddUiState.Idle
                    onDone()
                }
                .onFailure { addState = AddUiState.Error(it.message ?: "Couldn't add this addon") }
        }
    }

    fun reset() { addState = AddUiState.Idle }

    /** Import addons from a Plavio share code — skipping ones already installed. */
    fun importBundle(code: String, onDone: (imported: Int, failed: Int, skipped: Int) -> Unit) {
        viewModelScope.launch {
            val bundle = AddonShare.decode(code)
            // Both an undecodable code and an empty bundle report onDone(0, 0, 0) without calling
            // the repository.
            if (bundle.isNullOrEmpty()) {
                addState = AddUiState.Error("That doesn't look like a Plavio addon bundle.")
                onDone(0, 0, 0)
                return@launch
            }
            addState = AddUiState.Adding
            // Takes one snapshot of installed addons, compared by normalizeBaseUrl form, and then
            // extends it as imports succeed.
            val existing = repo.addons.first()
                .map { StremioApi.normalizeBaseUrl(it.baseUrl) }
                .toMutableSet()
            var imported = 0; var skipped = 0; var failed = 0
            for (entry in bundle) {
                // If normalising throws, the key is null. The entry is still tried but never
                // counted as installed, so a repeat of it is tried again.
                val key = runCatching { StremioApi.normalizeBaseUrl(entry.url) }.getOrNull()
                // Example: a bundle of [A, B, B] with A installed skips A, imports the first B and
                // skips the second, giving imported=1, failed=0, skipped=2.
                if (key != null && key in existing) { skipped++; continue }   // already installed
                // Entries are added one at a time in bundle order.
                repo.addAddonFromUrl(entry.url)
                    .onSuccess { imported++; if (key != null) existing.add(key) }
                    .onFailure { failed++ }
            }
            addState = AddUiState.Idle
            onDone(imported, failed, skipped)
        }
    }

    fun remove(addon: InstalledAddon) {
        viewModelScope.launch { repo.removeAddon(addon.id) }
    }

    /** Refresh an addon and record the outcome in [refreshNotes]. */
    fun refreshAddon(addon: InstalledAddon) {
        // viewModelScope starts on the main dispatcher immediately, so the id is marked before
        // another tap can reach this check.
        if (addon.id in refreshingIds) return   // already in flight
        viewModelScope.launch {
            refreshingIds = refreshingIds + addon.id
            // Drops the previous note so an old result isn't shown during the new refresh.
            refreshNotes = refreshNotes - addon.id
            val result = repo.refreshAddon(addon.id)
            // Cleared before the result is handled, so the spinner stops on success and on
            // failure.
            refreshingIds = refreshingIds - addon.id
            result.fold(
                onSuccess = { outcome ->
                    val note = when (outcome) {
                        is AddonRefreshOutcome.Updated ->
                            RefreshNote("${addon.name} updated: v${outcome.oldVersion} → v${outcome.newVersion}", isError = false)
                        is AddonRefreshOutcome.UpToDate -> {
                            val v = outcome.version
                            // A blank version leaves out the "(v…)" suffix.
                            val msg = if (v.isNotBlank()) "${addon.name} is already up to date (v$v)"
                                      else "${addon.name} is already up to date"
                            RefreshNote(msg, isError = false)
                        }
                    }
                    refreshNotes = refreshNotes + (addon.id to note)
                },
                onFailure = { e ->
                    refreshNotes = refreshNotes + (addon.id to
                        RefreshNote("Couldn't refresh ${addon.name}: ${e.message ?: "network error"}", isError = true))
                },
            )
        }
    }

    fun setEnabled(addon: InstalledAddon, enabled: Boolean) {
        viewModelScope.launch { repo.setAddonEnabled(addon.id, enabled) }
    }

    fun toggleStar(addon: InstalledAddon) {
        // Flips the starred value carried by the passed object, so a stale copy writes a stale
        // value.
        viewModelScope.launch { repo.setAddonStarred(addon.id, !addon.starred) }
    }

    /**
     * Move [addon] up or down within [siblings] by swapping its order with
     * the neighbouring addon.
     */
    fun moveUp(addon: InstalledAddon, siblings: List<InstalledAddon>) {
        val idx = siblings.indexOfFirst { it.id == addon.id }
        // Does nothing when the addon is first (idx 0) or missing from siblings (idx -1).
        if (idx > 0) viewModelScope.launch { repo.swapAddonOrder(addon.id, siblings[idx - 1].id) }
    }

    fun moveDown(addon: InstalledAddon, siblings: List<InstalledAddon>) {
        val idx = siblings.indexOfFirst { it.id == addon.id }
        // Does nothing when the addon is last or missing. Otherwise it swaps with the next
        // sibling.
        if (idx >= 0 && idx < siblings.size - 1) viewModelScope.launch { repo.swapAddonOrder(addon.id, siblings[idx + 1].id) }
    }
}
