/*
 * Builds the Playback section of the settings screen as a full-size lazy list with a header item
 * and one group of rows. Every piece of state is passed in by the caller, so this function holds
 * none of its own. The toggle and navigation rows are built from the settings store together with
 * their own state holder. The audio-language and buffer-preset rows only set their picker's open
 * flag to true.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.audioLanguageName
import com.zenmelix.app.data.bufferPresetName

/**
 * The function is an extension on BoxScope, so it can only be called inside a Box. It can then
 * fill that Box.
 */
@Composable
internal fun BoxScope.PlaybackSettingsScreenContent(
    onBack: () -> Unit,
    settings: SettingsStore,
    playerUiTick: MutableState<Int>,
    bufferUiTick: MutableState<Int>,
    autoplay: MutableState<Boolean>,
    autoPlayNext: MutableState<Boolean>,
    keepScreenOn: MutableState<Boolean>,
    showSkip: MutableState<Boolean>,
    forceSeek: MutableState<Boolean>,
    pipEnabled: MutableState<Boolean>,
    playerPickerOpen: MutableState<Boolean>,
    audioLang: MutableState<String?>,
    audioLangPickerOpen: MutableState<Boolean>,
    bufferPresetOpen: MutableState<Boolean>,
    diskCacheOpen: MutableState<Boolean>
) {
    // The 24.dp bottom padding keeps the last row clear of the list's bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        // Fixed keys for the two items let the lazy list keep track of each item's identity across
        // recompositions.
        item(key = "header") {
            SettingsSectionHeader("Playback", onBack = onBack)
        }
        item(key = "player_group") {
            // Reading the ticks makes the group recompose whenever they change.
            playerUiTick.value
            // The buffer preset row's subtitle is computed from settings fields while this group
            // composes. Bumping bufferUiTick therefore rebuilds that text.
            bufferUiTick.value
            // Each row is passed as a lambda. The toggle helpers return a composable, which is
            // called at once with ().
            SettingsGroup(
                { AutoplayToggle(settings, autoplay)() },
                { AutoPlayNextToggle(settings, autoPlayNext)() },
                { KeepScreenOnToggle(settings, keepScreenOn)() },
                { SkipButtonToggle(settings, showSkip)() },
                { ForceSeekToggle(settings, forceSeek)() },
                { PipToggle(settings, pipEnabled)() },
                { PreferredPlayerNavRow(settings, playerPickerOpen)() },
                {
                    // A null, empty or whitespace-only audioLang shows the "Not set" text, so a
                    // stored " " counts as unset. The !! only runs after that check has ruled out
                    // null.
                    SettingsNavRow(
                        Icons.Filled.Audiotrack,
                        "Preferred audio language",
                        if (!audioLang.value.isNullOrBlank()) {
                            "Auto-plays " + audioLanguageName(audioLang.value!!) + " when available"
                        } else {
                            "Not set \u2014 title's default audio is used"
                        },
                        { audioLangPickerOpen.value = true }
                    )
                },
                {
                    // The subtitle names the preset that bufferPresetName derives from the current
                    // min, max and for-playback buffer values in milliseconds.
                    SettingsNavRow(
                        Icons.Filled.Speed,
                        "Buffer preset",
                        "Currently: " + bufferPresetName(
                            settings.bufferMinMs,
                            settings.bufferMaxMs,
                            settings.bufferForPlaybackMs
                        ),
                        { bufferPresetOpen.value = true }
                    )
                },
                { DiskCacheNavRow(settings, diskCacheOpen)() }
            )
        }
    }
}
