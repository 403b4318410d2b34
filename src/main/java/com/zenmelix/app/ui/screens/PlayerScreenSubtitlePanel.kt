/*
 * Builds a vertically scrolling rail of subtitle controls for the player: delay, font size, bold,
 * text colour and opacity, outline, bottom offset and a tap-to-sync list. The style handlers first
 * write the new value into the caller's Compose state, then into SettingsStore, and only then call
 * applySubtitleStyle on the current PlayerView, if there is one. That call is given settings
 * rather than the UI state, so this order matters. Delay changes are handed to setSubtitleDelay
 * along with the shared subtitle lists, scope and flags. Auto sync uses startCaptureSync to fill
 * captureCues, and tapping one of those cues turns it into a new delay.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.ResolvedSubtitle
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import com.zenmelix.app.ui.screens.player.TrackOption
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Subtitle styling panel shown beside the player: delay, style and auto-sync controls.
 */
internal class PlayerScreenSubtitlePanel(
    private val railHeight: Dp,
    private val settings: SettingsStore,
    private val subtitleShiftGeneration: AtomicInteger,
    private val ioScope: CoroutineScope,
    private val context: Context,
    private val disposed: AtomicBoolean,
    private val inPip: State<Boolean>,
    private val selectedIsAddon: Boolean,
    private val subOffsetOverrideMs: MutableLongState,
    private val currentRequest: MutableState<PlaybackRequest>,
    private val captureCues: MutableState<List<Pair<Long, String>>?>,
    private val rawResolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val resolvedSubs: MutableState<List<ResolvedSubtitle>>,
    private val subFontSpUi: MutableIntState,
    private val playerView: MutableState<PlayerView?>,
    private val subBoldUi: MutableState<Boolean>,
    private val subColorUi: MutableIntState,
    private val subEdgeUi: MutableIntState,
    private val subEdgeColorUi: MutableIntState,
    private val subBottomUi: MutableIntState,
    private val textOpts: List<TrackOption>,
    private val subReloadTick: MutableIntState,
    private val indicator: MutableState<PlayerIndicator?>,
    private val indicatorTick: MutableIntState,
    private val player: MutableState<ExoPlayer>,
    private val capturePositionMs: MutableLongState,
    private val captureLoading: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
     * AnimatedVisibility content block. Every value is read from the constructor's state holders
     * during composition, so any change to those holders redraws the matching control.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Subtitle styling rail; its content scrolls vertically.
        Column(
            modifier = Modifier
                .width(280.dp).height(railHeight)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF14141F).copy(alpha = 0.94f))
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The delay label shows effectiveSubOffsetMs. The minus and plus buttons instead step
            // from subOffsetOverrideMs.longValue by 500 ms. For example, an override of 1000
            // becomes 500 or 1500. The result is passed as the new absolute delay.
            StyleSectionLabel("Subtitle Delay")
            Spacer(Modifier.height(6.dp))
            StyleStepper(
                value = panelDelayLabel(effectiveSubOffsetMs(settings, subOffsetOverrideMs)),
                onMinus = { setSubtitleDelay(settings, subOffsetOverrideMs, currentRequest,
                    captureCues, subtitleShiftGeneration, ioScope, rawResolvedSubs, disposed, context, resolvedSubs,
                    subOffsetOverrideMs.longValue - 500)
                },
                onPlus = { setSubtitleDelay(settings, subOffsetOverrideMs, currentRequest,
                    captureCues, subtitleShiftGeneration, ioScope, rawResolvedSubs, disposed, context, resolvedSubs,
                    subOffsetOverrideMs.longValue + 500)
                },
            )
            // Only the setSubtitleDelay path is affected by this control. The text tells the user
            // which tracks it cannot move.
            Text("Steps of 0.5s. Applies to downloaded subtitles — embedded tracks inside the video file can't be shifted.",
                style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            // Passes an absolute 0 rather than a step, so the delay is cleared whatever its
            // current value.
            TextButton(
                onClick = { setSubtitleDelay(settings, subOffsetOverrideMs, currentRequest,
                    captureCues, subtitleShiftGeneration, ioScope, rawResolvedSubs, disposed, context, resolvedSubs, 0L) },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
            ) { AppLucideIcon(LucideIcons.RefreshCw, contentDescription = null, tint = TextSecondary, size = 14.dp); Spacer(Modifier.width(4.dp)); Text("Reset delay") }
            Spacer(Modifier.height(10.dp))
            StyleSectionLabel("Font Size")
            Spacer(Modifier.height(6.dp))
            // Steps by 2 sp and clamps to 12..40. From 40, pressing plus gives 42, which is
            // clamped back to 40, so the value is rewritten unchanged. From 13, pressing minus
            // gives 11, which becomes 12.
            StyleStepper(
                value = "${subFontSpUi.intValue}sp",
                onMinus = { val v = (subFontSpUi.intValue - 2).coerceIn(12, 40); subFontSpUi.intValue = v; settings.setSubtitleFontSizeSp(v); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
                onPlus = { val v = (subFontSpUi.intValue + 2).coerceIn(12, 40); subFontSpUi.intValue = v; settings.setSubtitleFontSizeSp(v); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
            )
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Bold")
            Spacer(Modifier.height(6.dp))
            // The toggle flips the current UI value and stores the result. The label and the
            // highlighted state are both taken from subBoldUi.
            StyleChip(
                label = if (subBoldUi.value) "On" else "Off",
                active = subBoldUi.value,
                onToggle = {
                    val v = !subBoldUi.value
                    subBoldUi.value = v; settings.setSubtitleBold(v)
                    playerView.value?.let { applySubtitleStyle(settings, inPip, it) }
                },
            )
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Color")
            Spacer(Modifier.height(6.dp))
            // Horizontal lazy row of text-colour swatches. Only the swatches that fit on screen
            // are composed.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every swatch is fully opaque, so picking one also resets text opacity to 100%.
                items(buildList {
                    add(0xFFFFFFFF.toInt())  // white
                    add(0xFFFFD700.toInt())  // yellow
                    add(0xFF00E5FF.toInt())  // cyan
                    add(0xFFFF5C5C.toInt())  // red
                    add(0xFF00FF88.toInt())  // green
                    add(0xFF9B59B6.toInt())  // purple
                    add(0xFFF97316.toInt())  // orange
                    add(0xFF22C55E.toInt())  // green
                    add(0xFF3B82F6.toInt())  // blue
                    add(0xFF000000.toInt())  // black
                }) { item ->
                StyleSwatch(Color(item),
                    selected = (subColorUi.intValue and 0xFFFFFF) == (item and 0xFFFFFF),
                    onClick = {
                        subColorUi.intValue = item; settings.setSubtitleTextColor(item)
                        playerView.value?.let { applySubtitleStyle(settings, inPip, it) }
                    })
                }
            }
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Text Opacity")
            Spacer(Modifier.height(6.dp))
            // Turns the alpha byte of the stored colour into a rounded percentage. Alpha 128 gives
            // (12800 + 127) / 255 = 50. Alpha 255 gives 100, and alpha 0 gives 0.
            val opacityPct = (AndroidColor.alpha(subColorUi.intValue) * 100 + 127) / 255
            // Each step moves the percentage by 10, clamped to 0..100, and converts it back to
            // alpha with rounding. For 50%, (12750 + 50) / 100 = 128, which goes into the top byte
            // and is ORed with the unchanged RGB bits. The handlers use the opacityPct computed in
            // this composition.
            StyleStepper(
                value = "$opacityPct%",
                onMinus = { val pct = (opacityPct - 10).coerceIn(0, 100); val color = (((pct * 255 + 50) / 100) shl 24) or (subColorUi.intValue and 0x00FFFFFF); subColorUi.intValue = color; settings.setSubtitleTextColor(color); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
                onPlus = { val pct = (opacityPct + 10).coerceIn(0, 100); val color = (((pct * 255 + 50) / 100) shl 24) or (subColorUi.intValue and 0x00FFFFFF); subColorUi.intValue = color; settings.setSubtitleTextColor(color); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
            )
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Outline")
            Spacer(Modifier.height(6.dp))
            // Any edge type other than EDGE_TYPE_NONE counts as on. This includes edge types that
            // this panel never sets itself.
            val outlineEnabled = subEdgeUi.intValue != CaptionStyleCompat.EDGE_TYPE_NONE
            StyleChip(
                label = if (outlineEnabled) "On" else "Off",
                active = outlineEnabled,
                onToggle = {
                    val v = if (subEdgeUi.intValue == CaptionStyleCompat.EDGE_TYPE_NONE) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
                    subEdgeUi.intValue = v; settings.setSubtitleEdgeType(v)
                    playerView.value?.let { applySubtitleStyle(settings, inPip, it) }
                },
            )
            Spacer(Modifier.height(8.dp))
            StyleSectionLabel("Outline Color")
            Spacer(Modifier.height(6.dp))
            // When the outline is off, the row is only dimmed to 0.42 alpha. The swatches remain
            // clickable.
            Row(
                modifier = Modifier.alpha(if (subEdgeUi.intValue == CaptionStyleCompat.EDGE_TYPE_NONE) 0.42f else 1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Outline swatches are opaque. As with the text colours, selection matches on RGB
                // only.
                listOf(
                    0xFF000000.toInt(),
                    0xFFFFFFFF.toInt(),
                    0xFF00E5FF.toInt(),
                    0xFFFF5C5C.toInt(),
                ).forEach { item ->
                    StyleSwatch(Color(item),
                        selected = (subEdgeColorUi.intValue and 0xFFFFFF) == (item and 0xFFFFFF),
                        onClick = {
                            subEdgeColorUi.intValue = item; settings.setSubtitleEdgeColor(item)
                            if (subEdgeUi.intValue == CaptionStyleCompat.EDGE_TYPE_NONE) {
                                // Choosing an outline colour while the outline is off also turns
                                // the outline on, so the chosen colour can be seen. The edge type
                                // is written to settings before the style is applied.
                                subEdgeUi.intValue = CaptionStyleCompat.EDGE_TYPE_OUTLINE
                                settings.setSubtitleEdgeType(CaptionStyleCompat.EDGE_TYPE_OUTLINE)
                            }
                            playerView.value?.let { applySubtitleStyle(settings, inPip, it) }
                        })
                }
            }
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Bottom Offset")
            Spacer(Modifier.height(6.dp))
            // Steps by 5 and clamps to 0..200. The number is shown without a unit.
            StyleStepper(
                value = "${subBottomUi.intValue}",
                onMinus = { val v = (subBottomUi.intValue - 5).coerceIn(0, 200); subBottomUi.intValue = v; settings.setSubtitleBottomOffset(v); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
                onPlus = { val v = (subBottomUi.intValue + 5).coerceIn(0, 200); subBottomUi.intValue = v; settings.setSubtitleBottomOffset(v); playerView.value?.let { applySubtitleStyle(settings, inPip, it) } },
            )
            Spacer(Modifier.height(16.dp))
            StyleSectionLabel("Auto Sync")
            Spacer(Modifier.height(6.dp))
            // selectedIsAddon is a constructor value. Whether auto sync is offered is therefore
            // fixed for this panel instance and does not change as tracks change.
            val canSync = selectedIsAddon
            if (!canSync) {
                Text("Select an addon subtitle first",
                    style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Reload passes the raw subtitle list, the reload tick and the indicator state
                    // to reloadPanelSubtitles.
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            reloadPanelSubtitles(rawResolvedSubs, context, subReloadTick, indicator, indicatorTick)
                        },
                    ) { AppLucideIcon(LucideIcons.RefreshCw, contentDescription = null, size = 14.dp); Spacer(Modifier.width(6.dp)); Text("Reload") }
                    // Sync starts startCaptureSync with the text track options, the player and the
                    // capture state. The button label follows captureLoading, so it reads
                    // "Loading…" until that flag is cleared.
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            startCaptureSync(textOpts, ioScope, rawResolvedSubs, indicator, indicatorTick,
                                player, capturePositionMs, captureLoading, settings, subOffsetOverrideMs, captureCues)
                        },
                    ) { Text(if (captureLoading.value) "Loading…" else "Sync") }
                }
                // A non-null cue list puts the panel into pick mode. Null hides the list, and an
                // empty list shows only the heading and the Cancel button.
                val cues = captureCues.value
                if (cues != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("Tap the line you hear now", modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                            color = TextPrimary)
                        // Cancel only clears captureCues. The delay and settings are left as they
                        // are.
                        TextButton(onClick = { captureCues.value = null }) { AppLucideIcon(LucideIcons.X, contentDescription = null, tint = TextSecondary, size = 14.dp); Spacer(Modifier.width(4.dp)); Text("Cancel") }
                    }
                    cues.forEach { (t, txt) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .clickable {
                                    // New offset: gap between the capture position and the tapped
                                    // cue, minus a 300 ms lead and the stored offset.
                                    val base = settings.subtitleOffsetMs
                                    // The stored offset is read when the tap happens. Example:
                                    // capture position 65,000 ms, cue at 62,000 ms and stored
                                    // offset 0 gives 65000 - 62000 - 300 - 0 = 2,700 ms. With a
                                    // stored offset of 1,000 the result is 1,700 ms.
                                    val newOffset = capturePositionMs.longValue - t - 300L - base
                                    setSubtitleDelay(settings, subOffsetOverrideMs, currentRequest, captureCues, subtitleShiftGeneration,
                                        ioScope, rawResolvedSubs, disposed, context, resolvedSubs, newOffset)
                                    // The confirmation message is shown straight after
                                    // setSubtitleDelay returns, whatever that call did with the
                                    // new value.
                                    pokeIndicator(indicator, indicatorTick,
                                        PlayerIndicator.Message("Subtitles synced"))
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // t is in milliseconds and is shown as minutes:seconds with no hour
                            // field. 125,000 shows as 2:05, and 3,725,000 shows as 62:05.
                            Text(String.format(Locale.US, "%d:%02d", t / 60_000, (t / 1000) % 60),
                                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = LocalPalette.current.accent)
                            Spacer(Modifier.width(10.dp))
                            // Cue text is limited to two lines and ellipsised, so long cues do not
                            // make the list rows grow.
                            Text(txt, style = MaterialTheme.typography.bodySmall,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                                color = TextPrimary)
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Restores every style control to fixed values: 18 sp, not bold, opaque white text,
            // black outline, bottom offset 20, and a delay of 0. The background colour is written
            // only to settings, because this panel has no UI state for it. The style is applied
            // once, after all the writes.
            TextButton(onClick = {
                setSubtitleDelay(settings, subOffsetOverrideMs, currentRequest, captureCues, subtitleShiftGeneration, ioScope, rawResolvedSubs, disposed, context, resolvedSubs, 0L)
                subFontSpUi.intValue = 18; settings.setSubtitleFontSizeSp(18)
                subBoldUi.value = false; settings.setSubtitleBold(false)
                subColorUi.intValue = 0xFFFFFFFF.toInt(); settings.setSubtitleTextColor(0xFFFFFFFF.toInt())
                settings.setSubtitleBackgroundColor(0)
                subEdgeUi.intValue = CaptionStyleCompat.EDGE_TYPE_OUTLINE; settings.setSubtitleEdgeType(CaptionStyleCompat.EDGE_TYPE_OUTLINE)
                subEdgeColorUi.intValue = 0xFF000000.toInt(); settings.setSubtitleEdgeColor(0xFF000000.toInt())
                subBottomUi.intValue = 20; settings.setSubtitleBottomOffset(20)
                playerView.value?.let { applySubtitleStyle(settings, inPip, it) }
            }) { AppLucideIcon(LucideIcons.RefreshCw, contentDescription = null, tint = TextSecondary, size = 14.dp); Spacer(Modifier.width(4.dp)); Text("Reset to default") }
        }
    }
}
