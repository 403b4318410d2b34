/*
 * Builds the tracking block of the add-to-list sheet as one lazy-list item: a section label,
 * status chips, a Watched toggle and a Favorite toggle. The current status comes from the shared
 * status list, matched on type and meta ID, and is resolved together with whether a watchlist item
 * exists. Each toggle launches its repository work on the given scope. The Watched toggle first
 * sets the shared tracking state to busy, and that flag also drives whether the Watched row is
 * enabled.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.PlavioStatuses
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.FavoriteItem
import com.zenmelix.app.data.db.TitleStatusItem
import com.zenmelix.app.data.db.WatchlistItem
import com.zenmelix.app.ui.theme.AppPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AddToListSheetPlavioSection(
    private val libraryItem: WatchlistItem?,
    private val isWatched: Boolean,
    private val tracking: TrackingUiState,
    private val scope: CoroutineScope,
    private val repository: StreamRepository,
    private val metaId: String,
    private val type: String,
    private val name: String,
    private val year: Int?,
    private val context: Context,
    private val favoriteItem: FavoriteItem?,
    private val addonId: String,
    private val poster: String?,
    private val statusItems: State<List<TitleStatusItem>>,
    private val palette: AppPalette,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            TrackingSectionLabel("PLAVIO")
            // Status choices laid out in a flow row
            val tracked = statusItems.value.firstOrNull {
                it.type == type && it.metaId == metaId
            }
            // This is null when the title has no status entry.
            val current = tracked?.status
            // Watchlist presence is passed as well, so the highlighted chip depends on both the
            // stored status and whether libraryItem exists.
            val resolved = PlavioStatuses.resolved(current, inWatchlist = libraryItem != null)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This may receive a null status; the wrapper below turns null into an empty
                // string before the chips are built.
                AddToListSheetPlavioContent(resolved, palette, scope, repository, addonId, type, metaId, name, poster)
            }

            Spacer(Modifier.height(12.dp))

            // Watched toggle
            val setWatched = remember(tracking, scope, repository, metaId, type, name, year, context) {
                { nowWatched: Boolean ->
                    tracking.busy = true
                    // busy is set synchronously before launching, so enabled reads false the next
                    // time the row is composed; updateWatchedMark is also handed tracking.
                    scope.launch {
                        updateWatchedMark(repository, metaId, nowWatched, tracking, type, name, year, context)
                    }
                    // An explicit Unit makes the lambda return Unit rather than the Job from
                    // launch.
                    Unit
                }
            }
            // checked follows isWatched from the caller, not the tap itself.
            ServiceToggleRow(
                title = "Watched",
                checked = isWatched,
                enabled = !tracking.busy,
                onToggle = setWatched,
            )

            // Favorite toggle
            val toggleFavorite = remember(scope, repository, addonId, type, metaId, name, poster) {
                { _: Boolean ->
                    scope.launch {
                        // The toggle's Boolean is ignored, and toggleFavoriteFromSheet receives
                        // only the title fields, with no target state.
                        toggleFavoriteFromSheet(repository, addonId, type, metaId, name, poster)
                    }
                    Unit
                }
            }
            // Unlike the Watched row, no enabled argument is passed, so favorite taps are not
            // gated by tracking.busy.
            ServiceToggleRow(
                title = "Favorite",
                checked = favoriteItem != null,
                onToggle = toggleFavorite,
            )

            Spacer(Modifier.height(18.dp))
    }
}

/** The Plavio status chips of the sheet, [resolvedStatus] highlighted (none when null). */
@Composable
internal fun FlowRowScope.AddToListSheetPlavioContent(
    resolvedStatus: String?,
    palette: AppPalette,
    scope: CoroutineScope,
    repository: StreamRepository,
    addonId: String,
    type: String,
    metaId: String,
    name: String,
    poster: String?,
) = AddToListStatusChips(resolvedStatus.orEmpty(), palette, scope, repository, addonId, type, metaId, name, poster)
