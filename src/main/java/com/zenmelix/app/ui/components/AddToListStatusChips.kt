/*
 * Draws one pill-shaped chip for each status in PlavioStatuses.ALL inside a flow row, and
 * highlights the chip equal to resolvedStatus. Tapping a chip launches a coroutine in the caller's
 * scope that writes the new status, or null, to the repository. The chips hold no state of their
 * own, so the highlight only moves when the caller passes a new resolvedStatus back in.
 */
package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.PlavioStatuses
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is an extension on FlowRowScope, so it can only be called inside a FlowRow, which wraps the
 * chips onto new lines when width runs out.
 */
@Composable
fun FlowRowScope.AddToListStatusChips(
    resolvedStatus: String,
    palette: AppPalette,
    scope: CoroutineScope,
    repository: StreamRepository,
    addonId: String,
    type: String,
    metaId: String,
    name: String,
    poster: String?,
) {
    // Selection is plain string equality, so a resolvedStatus that matches no entry leaves every
    // chip unselected.
    PlavioStatuses.ALL.forEach { status ->
        val selected = resolvedStatus == status
        // Clip comes before background and border so the fill, outline and ripple follow the 50
        // percent corners. Clickable comes before padding so the padded area is also tappable.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (selected) palette.accent else Color.White.copy(alpha = 0.07f))
                .border(1.dp, if (selected) palette.accent else Color.White.copy(alpha = 0.14f), RoundedCornerShape(50))
                .clickable {
                    // The value of selected comes from the last composition, so each write relies
                    // on the caller refreshing resolvedStatus after the change.
                    scope.launch {
                        // Tapping the already selected status clears it.
                        repository.setStatus(addonId, type, metaId, name, poster, if (selected) null else status)
                    }
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The text color switches with the fill, so a selected label uses accentText against
            // the accent background.
            Text(
                PlavioStatuses.label(status),
                style = MaterialTheme.typography.labelLarge,
                color = if (selected) palette.accentText else textPrimary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
