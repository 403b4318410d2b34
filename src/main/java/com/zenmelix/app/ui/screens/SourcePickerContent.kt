/*
 * Wraps the source picker body in a rounded panel card that is sized, styled and made to absorb
 * clicks. invoke builds the card box and passes every constructor value unchanged to
 * PickerCardBody, which draws the list, loading and error states. The box is 92% of the available
 * width, with its height capped at 520 dp. A no-op click handler with no ripple catches taps on
 * the card so they are not handled behind it. The card surface itself is removed from focus
 * traversal.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.localPalette

/** Picker card shown inside [SourcePickerOverlay]; the card swallows clicks so they don't reach the scrim. */
internal class SourcePickerContent(
    private val streams: List<StreamItem>,
    private val loading: Boolean,
    private val error: String?,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val onPick: (StreamItem) -> Unit,
    private val onDownload: (StreamItem) -> Unit,
    private val settings: SettingsStore?,
    private val addonLogos: Map<String, String>,
    private val loadingMore: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Remembered so the no-op clickable keeps a single interaction source across
        // recompositions; with indication null, presses on the card show no ripple.
        val scrimClose =
            remember {
                MutableInteractionSource()
            }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.92f)
                    .heightIn(max = 520.dp)
                    .clip(PickerShape)
                    .background(
                        localPalette.current.panel,
                    ).border(1.dp, glassBorder, PickerShape)
                    .focusProperties { canFocus = false }
                    .clickable(
                        interactionSource = scrimClose,
                        indication = null,
                        onClick = {},
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            PickerCardBody(
                streams = streams,
                loading = loading,
                error = error,
                onDismiss = onDismiss,
                onRetry = onRetry,
                onPick = onPick,
                onDownload = onDownload,
                settings = settings,
                addonLogos = addonLogos,
                loadingMore = loadingMore,
            )
        }
    }
}
