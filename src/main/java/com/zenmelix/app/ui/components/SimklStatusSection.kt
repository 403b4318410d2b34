/*
 * Shows the Simkl status choices as a wrapping row of pill chips, one for each entry of
 * SimklApi.Statuses.ALL, inside a lazy list. simklStatusSection adds SimklRow as a single list
 * item. Each chip compares its status with tracking.simklStatus to choose its colours and font
 * weight. Tapping an unselected chip while tracking.busy is false hands a write to runWrite, and
 * tracking.simklStatus changes only when the returned outcome reports ok.
 */
package com.zenmelix.app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Extension on LazyListScope, so the sheet's lazy list can place the Simkl chips among its other
 * items; every argument is passed unchanged to SimklRow.
 */
internal fun LazyListScope.simklStatusSection(
    tracking: TrackingUiState,
    palette: AppPalette,
    scope: CoroutineScope,
    context: Context,
    metaType: String,
    metaId: String,
    metaName: String,
    metaYear: Int?,
) {
    item { SimklRow(tracking, palette, scope, context, metaType, metaId, metaName, metaYear) }
}

/** The Simkl status chips of the add-to-list sheet, with their section label. */
@Composable
internal fun SimklRow(
    tracking: TrackingUiState,
    palette: AppPalette,
    scope: CoroutineScope,
    context: Context,
    metaType: String,
    metaId: String,
    metaName: String,
    metaYear: Int?,
) {
        TrackingSectionLabel("SIMKL")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the order of ALL. Selection is plain equality with
            // tracking.simklStatus, so a status that is not in ALL, or a null status, leaves every
            // chip unselected.
            SimklApi.Statuses.ALL.forEach { status ->
                val selected = tracking.simklStatus == status
                // RoundedCornerShape(50) is a percentage, which gives fully rounded ends; the same
                // shape is used for the clip and the border, so the outline matches the fill.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) palette.accent else Color.White.copy(alpha = 0.07f))
                        .border(
                            1.dp,
                            if (selected) palette.accent else Color.White.copy(alpha = 0.14f),
                            RoundedCornerShape(50),
                        )
                        .clickable(enabled = !tracking.busy) {
                            // Tapping the already selected status does nothing.
                            if (!selected) {
                                runWrite(tracking, scope, context) {
                                    // A missing year is sent as 0. The also block updates the
                                    // local status only on an ok outcome and still returns that
                                    // outcome to runWrite.
                                    tracking.writes.simklSetStatus(
                                        metaType, metaId, metaName, status, metaYear ?: 0,
                                    ).also { if (it.ok) tracking.simklStatus = status }
                                }
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(
                        SimklApi.Statuses.label(status),
                        color = if (selected) palette.accentText else textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
        // Leaves a gap between these chips and whatever the sheet shows next.
        Spacer(Modifier.height(18.dp))
}
