package com.zenmelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.screens.TrailerPlayerScreen

/**
 * The trailer player filling the screen, sharing the controller's player so playback continues
 * when it shrinks to the mini tile. Back and the minimize button both only minimize. Nothing is
 * drawn until the controller holds both a request and a player.
 */
@Composable
fun TrailerFullscreen(trailerMini: TrailerMiniController, repository: StreamRepository) {
    val request = trailerMini.request
    val player = trailerMini.player
    if (request != null && player != null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            TrailerPlayerScreen(
                repository = repository,
                onBack = { trailerMini.minimize() },
                player = player,
                request = request,
                onMinimize = { trailerMini.minimize() },
            )
        }
    }
}
