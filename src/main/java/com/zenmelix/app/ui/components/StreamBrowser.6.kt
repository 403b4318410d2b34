package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

@Composable
fun StreamFactCapsule(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color? = null
) {
    // A 50 percent corner radius gives a pill shape at any capsule size.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .liquidGlass(shape, tintAlpha = 0.12f)
            .then(
                if (tint != null) {
                    // The tint is layered over the glass background rather than replacing it, so a
                    // tinted capsule keeps the glass look with a faint fill and a stronger edge.
                    Modifier
                        .background(tint.copy(alpha = 0.13f), shape)
                        .border(1.dp, tint.copy(alpha = 0.55f), shape)
                } else Modifier
            )
            .padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // One line only, so a long fact cannot make the capsule taller than the others in its row.
        Text(
            text = text,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}

@Composable
fun StreamFactCapsules(
    facts: StreamFacts,
    config: StreamCapsuleConfig = StreamCapsuleConfig(),
    modifier: Modifier = Modifier,
    facebookMark: (@Composable () -> Unit)? = null
) {
    BadgeStrip(
        facts,
        config,
        modifier,
        facebookMark
    )
}

@Composable
private fun DebridCachedTag(service: String) {
    // The 999.dp radius is larger than the tag can ever be, so the corners come out as a full
    // pill.
    Text(
        text = service,
        style = MaterialTheme.typography.labelSmall,
        color = Color(0xFF4ADE80),
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.4.sp,
        modifier = Modifier
            .background(Color(0xFF4ADE80).copy(alpha = 0.14f), RoundedCornerShape(999.dp))
            .border(1.dp, Color(0xFF4ADE80).copy(alpha = 0.35f), RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/** Header band for debrid-cached streams, naming the cache service when only one is involved. */
@Composable
private fun InstantPlayHeader(streams: List<StreamItem>) {
    // Streams without a cached label are dropped, labels are reduced to the bare service name, and
    // duplicates are merged. Two streams cached on the same service count once.
    val services = remember(streams) {
        streams.mapNotNull { DebridSupport.cachedLabel(it) }
            .map { it.removeSuffix(" Cached") }
            .distinct()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(Icons.Filled.FlashOn, null, tint = Color(0xFF4ADE80), modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(7.dp))
        Text(
            "Instant play",
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
            fontWeight = FontWeight.Bold
        )
        // Pushes the subtitle to the right edge of the header.
        Spacer(Modifier.weight(1f))
        Text(
            when {
                // The service is named only when exactly one distinct service was found. Zero or
                // several use the generic line.
                services.size == 1 -> "Cached on ${services[0]} — plays right away"
                else -> "Cached streams — play right away"
            },
            style = MaterialTheme.typography.labelSmall,
            color = textSecondary
        )
    }
}
