package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.zenmelix.app.ui.theme.LocalPalette

/**
 * The trailer shrunk to a 16:9 tile in the bottom-right corner, over whatever screen is open.
 * Tapping the tile calls [onExpand]; the close button stops and releases the trailer. Nothing is
 * drawn while the controller holds no player.
 */
@Composable
fun MiniTrailerOverlay(
    trailerMini: TrailerMiniController,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val player = trailerMini.player ?: return
    // Read so the tile recomposes when a new trailer replaces the player.
    trailerMini.request ?: return
    val shape = RoundedCornerShape(14.dp)
    Box(modifier.fillMaxSize().padding(end = 12.dp, bottom = 96.dp), contentAlignment = Alignment.BottomEnd) {
        Box(
            Modifier
                .size(width = 208.dp, height = 117.dp)
                .clip(shape)
                .background(Color.Black, shape)
                .border(1.dp, LocalPalette.current.glassBorder, shape)
                .clickable(onClick = onExpand),
        ) {
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false } },
                update = { view -> if (view.player !== player) view.player = player },
                onRelease = { view -> view.player = null },
                modifier = Modifier.fillMaxSize(),
            )
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .clickable { trailerMini.stop() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Close trailer", tint = Color.White, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/** The mini trailer player of the root UI: the overlay tile, expanding back to full screen. */
@Composable
fun TrailerMiniPlayer(trailerMini: TrailerMiniController, modifier: Modifier = Modifier) {
    MiniTrailerOverlay(trailerMini = trailerMini, onExpand = { trailerMini.expand() }, modifier = modifier)
}
