package com.zenmelix.app.ui.screens

/**
 * Suspends until the next pointer event arrives, via [awaitPointerEvent].
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.nextPointerEvent():
    androidx.compose.ui.input.pointer.PointerEvent = awaitPointerEvent()
