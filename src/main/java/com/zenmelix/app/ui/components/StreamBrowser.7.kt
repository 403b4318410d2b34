package com.zenmelix.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.data.isUnseekableStreamUrl
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

// Lays out one stream's title, facts, capsules and seeking notice; compact cards are
// handed to CompactStreamCard.
@Composable
fun StreamCard(
    stream: StreamItem,
    selected: Boolean = false,
    onClick: () -> Unit,
    onDownloadClick: ((StreamItem) -> Unit)? = null,
    compact: Boolean = false,
    highlighted: Boolean = false,
    focused: Boolean = false,
    capsuleConfig: StreamCapsuleConfig = StreamCapsuleConfig(),
) {
    val palette = LocalPalette.current
    // Unresolved torrents can't be opened or downloaded directly
    val isTorrent = stream.url.startsWith("infohash:", ignoreCase = true) ||
        stream.url.startsWith("magnet:", ignoreCase = true)
    // Keyed on the stream, so the facts are only re-parsed when a different item is shown, not on
    // every selection or focus change.
    val facts = remember(stream) { streamFacts(stream, showSize = true) }
    val model = remember(stream) { streamDisplayModel(stream) }
    val headline = model.headline
    val isDebridResolved = DebridSupport.isResolved(stream)
    val displayShape = RoundedCornerShape(20.dp)
    // Null when no download handler is given, so the capsule row below gets no download slot;
    // torrents still show it but disabled, since an unresolved link can't be downloaded.
    val sharedDownloadCapsule: (@Composable () -> Unit)? = onDownloadClick?.let { handler ->
        {
            StreamDownloadCapsule(
                style = capsuleConfig.style,
                enabled = !isTorrent,
                onClick = { handler(stream) },
            )
        }
    }
    // Compact cards are laid out entirely by CompactStreamCard, which gets the raw handler rather
    // than the shared capsule; returning here keeps the full layout below from also being emitted.
    if (compact) {
        CompactStreamCard(stream, selected, model, onClick, onDownloadClick, highlighted, focused, capsuleConfig)
        return
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clicks are disabled for torrents, so only resolved links open; the accent border marks
        // the selected card on top of the glass background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .liquidGlass(shape = displayShape)
                .then(
                    if (selected) Modifier.border(1.5.dp, palette.accent, displayShape)
                    else Modifier
                )
                .clickable(enabled = !isTorrent, onClick = onClick)
                .tvFocusRing(shape = displayShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (facts.hasFacts) {
                Text(
                    text = facts.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isDebridResolved) {
                    Spacer(Modifier.height(8.dp))
                    // Falls back to a generic label when the debrid service gives no cached label
                    // of its own.
                    DebridCachedTag(DebridSupport.cachedLabel(stream) ?: "Debrid Cached")
                }
                Spacer(Modifier.height(8.dp))
                StreamFactCapsules(
                    facts = facts,
                    config = capsuleConfig,
                    capsule = sharedDownloadCapsule,
                )
                // ── Provider (small dim gray) ──
                val provider = facts.providerLine
                if (provider != null) {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = provider,
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Unlike the facts title, the headline has no line limit and may wrap fully.
                Text(
                    text = headline,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Without parsed facts, the capsule row is still drawn when a download handler
                // exists, so download stays reachable on every full card.
                if (sharedDownloadCapsule != null) {
                    Spacer(Modifier.height(8.dp))
                    StreamFactCapsules(
                        facts = facts,
                        config = capsuleConfig,
                        capsule = sharedDownloadCapsule,
                    )
                }
            }
            // The seeking notice is skipped for torrents, since they are not opened directly.
            if (!isTorrent && isUnseekableStreamUrl(stream.url)) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Seeking not supported by this host",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFF59E0B),
                )
            }
        }
    }
}
