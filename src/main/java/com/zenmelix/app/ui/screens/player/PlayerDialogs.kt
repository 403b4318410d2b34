/*
 * Stateless player-screen controls: a resume prompt plus dropdown menus for playback speed and
 * sleep timer. Each menu sits in a Box so the DropdownMenu anchors under its pill button, while
 * the caller owns the expanded flag through onOpenMenu and onDismissMenu. No item click here
 * changes expanded, so the caller's handlers must close the menu if it should close.
 */
package com.zenmelix.app.ui.screens.player

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Prompt shown when a saved resume position is found.
 */
@Composable
internal fun ResumePromptDialog(savedMs: Long, title: String, onResume: () -> Unit, onStartOver: () -> Unit) {
    // Back or an outside tap routes to onResume, so dismissing keeps the saved position rather
    // than starting over.
    AlertDialog(
        onDismissRequest = onResume,
        confirmButton = { TextButton(onClick = onResume) { Text("Resume") } },
        dismissButton = { TextButton(onClick = onStartOver) { Text("Start over") } },
        title = { Text("Resume playback") },
        text = { Text("Resume \"$title\" from ${formatMs(savedMs)}?", color = textSecondary) },
        containerColor = Color(0xFF14141F),
    )
}

/**
 * Pill button labelled with the current speed; its menu offers each value in SPEEDS and reports
 * the chosen one through onSpeedSelected.
 */
@Composable
internal fun SpeedMenuButton(
    currentSpeed: Float,
    expanded: Boolean,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onSpeedSelected: (Float) -> Unit,
) {
    Box {
        PillBarButton(icon = Icons.Filled.Speed, label = speedLabel(currentSpeed), onClick = onOpenMenu)
        DropdownMenu(expanded = expanded, onDismissRequest = onDismissMenu) {
            // Items use the same speedLabel as the button, so after a pick the button text matches
            // the chosen item.
            SPEEDS.forEach { s ->
                DropdownMenuItem(
                    text = { Text(speedLabel(s)) },
                    onClick = { onSpeedSelected(s) },
                )
            }
        }
    }
}

/**
 * Sleep-timer menu. Options: Off, fixed minutes, and end of episode; a cancel item is added
 * while a timer is active.
 */
@Composable
internal fun SleepTimerButton(
    label: String,
    active: Boolean,
    expanded: Boolean,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onSelectMinutes: (Int) -> Unit,
    onSelectEndOfEpisode: () -> Unit,
    onOff: () -> Unit,
) {
    Box {
        PillBarButton(icon = Icons.Filled.Bedtime, label = label, onClick = onOpenMenu)
        DropdownMenu(expanded = expanded, onDismissRequest = onDismissMenu) {
            // Always shown, even with no active timer.
            DropdownMenuItem(
                text = { Text("Off (cancel)") },
                onClick = onOff,
            )
            // Each item passes its own count; tapping "30 minutes" calls onSelectMinutes(30).
            listOf(15, 30, 45, 60).forEach { minutes ->
                DropdownMenuItem(
                    text = { Text("$minutes minutes") },
                    onClick = { onSelectMinutes(minutes) },
                )
            }
            DropdownMenuItem(
                text = { Text("End of episode") },
                onClick = onSelectEndOfEpisode,
            )
            // Shown only while active is true; like the first item, it calls onOff.
            if (active) {
                DropdownMenuItem(
                    text = { Text("Cancel timer", color = Color.White) },
                    onClick = onOff,
                )
            }
        }
    }
}
