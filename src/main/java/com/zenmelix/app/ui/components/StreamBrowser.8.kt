package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.data.isUnseekableStreamUrl
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.glassBorder
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * A compact source row: title, optional debrid tag, fact capsules with an optional download
 * capsule, provider line and status text. Unresolved torrent sources are not clickable.
 */
@Composable
private fun CompactStreamCard(
    stream: StreamItem,
    selected: Boolean,
    model: StreamDisplayModel,
    onClick: () -> Unit,
    onDownload: ((StreamItem) -> Unit)?,
    showBadges: Boolean = false,
    highlighted: Boolean = false,
    config: StreamCapsuleConfig = StreamCapsuleConfig(),
) {
    val palette = LocalPalette.current
    val rowShape = RoundedCornerShape(14.dp)
    // Prefixes are matched case-insensitively. Such a source cannot play or download until debrid
    // resolves it, so both the row click and the download capsule are disabled for it.
    val isUnresolvedTorrent = stream.url.startsWith("infohash:", true) ||
        stream.url.startsWith("magnet:", true)
    val isDebrid = DebridSupport.isResolved(stream)
    // Facts are recomputed only when the stream changes. A new config or model reuses the cached
    // facts.
    val facts = remember(stream) { streamFacts(stream, true) }
    // Null when no download handler is given, and then no download capsule is drawn. The capsule
    // is built even for unresolved torrents, but it is shown disabled.
    val download: (@Composable () -> Unit)? = onDownload?.let { callback ->
        @Composable {
            StreamDownloadCapsule(
                style = config.style,
                enabled = !isUnresolvedTorrent,
                onClick = { callback(stream) },
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    if (selected) palette.accent else glassBorder,
                    rowShape,
                )
                .background(Color.White.copy(alpha = 0.025f), rowShape)
                .semantics { this.selected = selected }
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click target and TV focus ring sit on the text column, not the outer row. When
            // the source is an unresolved torrent, the column is not clickable.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = !isUnresolvedTorrent, onClick = onClick)
                    .tvFocusRing(rowShape),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (facts.hasFacts) {
                    Text(
                        text = facts.displayName,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Shown only for streams that DebridSupport reports as resolved.
                    if (isDebrid) {
                        Spacer(Modifier.height(6.dp))
                        // Falls back to a generic label when the resolved stream carries no cached
                        // label.
                        DebridCachedTag(DebridSupport.cachedLabel(stream) ?: "Debrid Cached")
                    }
                    Spacer(Modifier.height(6.dp))
                    StreamFactCapsules(facts = facts, config = config, downloadAction = download)
                    facts.providerLine?.let { provider ->
                        Spacer(Modifier.height(5.dp))
                        Text(
                            text = provider,
                            color = textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    Text(
                        text = model.headline,
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 19.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Without facts, the capsule row is still drawn when a download action exists,
                    // so the download button stays reachable.
                    if (download != null) {
                        Spacer(Modifier.height(6.dp))
                        StreamFactCapsules(facts = facts, config = config, downloadAction = download)
                    }
                }

                if (isUnresolvedTorrent) {
                    Text(
                        text = "Torrent source · cached debrid link required",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // An unresolved torrent already shows the torrent notice, so the seek warning is
                // shown only for playable URLs.
                if (!isUnresolvedTorrent && isUnseekableStreamUrl(stream.url)) {
                    Text(
                        text = "Seeking not supported by this host",
                        color = Color(0xFFF59E0B),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                if (selected) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Playing",
                        color = palette.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
