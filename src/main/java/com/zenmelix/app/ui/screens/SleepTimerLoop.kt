/*
 * Runs a sleep timer against a wall-clock deadline, updating the remaining seconds every half
 * second, then clears the timer, pauses the latest player and pokes the indicator.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zenmelix.app.ui.screens.player.PlayerIndicator
import kotlinx.coroutines.delay

// Counts down to the sleep deadline, then pauses playback and shows an indicator.
internal suspend fun sleepTimerLoop(
    sleepDeadlineMs: MutableState<Long>,
    sleepRemainingSec: MutableState<Int>,
    latestPlayer: State<ExoPlayer?>,
    indicator: MutableState<PlayerIndicator?>,
    indicatorTick: MutableIntState,
) {
    val endsAt = sleepDeadlineMs.value
    // A deadline of zero or less means no timer is set, so the loop never starts.
    if (endsAt <= 0L) {
        sleepRemainingSec.value = 0
        return
    }
    while (true) {
        // The deadline is reread on every pass, so a change made while the loop runs takes effect.
        val remainingMs = sleepDeadlineMs.value - System.currentTimeMillis()
        if (remainingMs <= 0L) break
        // Seconds round up, so 1500 ms shows 2 and 1 ms shows 1, and the display reaches 0 only
        // when time is up.
        sleepRemainingSec.value = ((remainingMs + 999) / 1000).toInt()
        delay(500)
    }
    sleepDeadlineMs.value = 0L
    sleepRemainingSec.value = 0
    // Any exception from pause is swallowed, so the indicator is still shown.
    runCatching {
        latestPlayer.value?.pause()
    }
    PlayerScreenFeatureSupport.pokeIndicator(
        indicator,
        indicatorTick,
        PlayerIndicator.Message("Sleep timer — playback paused"),
    )
}
