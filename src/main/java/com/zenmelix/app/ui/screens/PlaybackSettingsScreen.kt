package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.AUDIO_LANGUAGE_OPTIONS
import com.zenmelix.app.data.BUFFER_PRESETS
import com.zenmelix.app.data.DISK_CACHE_OPTIONS
import com.zenmelix.app.data.PlayerChoice
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.accentWarm
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Playback settings: the player toggles, the preferred player, audio language, buffer preset and
 * disk cache. Toggles write the store at once; each picker dialog holds its choice until OK.
 */
@Composable
fun PlaybackSettingsScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    val settings = repository.settings
    // Bumped after a picker stores a new value, so the rows that summarise it read the store again.
    val playerUiTick = remember { mutableStateOf(0) }
    val bufferUiTick = remember { mutableStateOf(0) }
    val autoplay = remember { mutableStateOf(settings.autoplay) }
    val autoPlayNext = remember { mutableStateOf(settings.autoPlayNext) }
    val keepScreenOn = remember { mutableStateOf(settings.keepScreenOn) }
    val showSkip = remember { mutableStateOf(settings.showSkipButton) }
    val forceSeek = remember { mutableStateOf(settings.forceSeekAnyStream) }
    val pipEnabled = remember { mutableStateOf(settings.pipEnabled) }
    val playerPickerOpen = remember { mutableStateOf(false) }
    val audioLang = remember { mutableStateOf(settings.preferredAudioLanguage) }
    val audioLangPickerOpen = remember { mutableStateOf(false) }
    val bufferPresetOpen = remember { mutableStateOf(false) }
    val diskCacheOpen = remember { mutableStateOf(false) }

    GlowBackground {
        PlaybackSettingsScreenContent(
            onBack, settings, playerUiTick, bufferUiTick, autoplay, autoPlayNext, keepScreenOn, showSkip,
            forceSeek, pipEnabled, playerPickerOpen, audioLang, audioLangPickerOpen, bufferPresetOpen, diskCacheOpen,
        )
    }

    if (playerPickerOpen.value) {
        PlayerChoiceDialog(settings, onClose = {
            playerPickerOpen.value = false
            playerUiTick.value++
        })
    }
    if (audioLangPickerOpen.value) {
        AudioLanguageDialog(settings, audioLang, onClose = { audioLangPickerOpen.value = false })
    }
    if (bufferPresetOpen.value) {
        BufferPresetDialog(settings, onClose = {
            bufferPresetOpen.value = false
            bufferUiTick.value++
        })
    }
    if (diskCacheOpen.value) {
        DiskCacheDialog(settings, onClose = {
            diskCacheOpen.value = false
            playerUiTick.value++
        })
    }
}

/** A picker dialog: Cancel (or a tap outside) keeps the stored value, OK runs [onConfirm]. */
@Composable
private fun PlaybackPickerDialog(
    title: String,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onClose()
            }) { Text("OK", color = accentWarm) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel", color = textSecondary) } },
        title = { Text(title, color = textPrimary) },
        text = { Box(Modifier.heightIn(max = 380.dp)) { content() } },
    )
}

@Composable
private fun PlayerChoiceDialog(settings: SettingsStore, onClose: () -> Unit) {
    val selected = remember { mutableStateOf(PlayerChoice.fromName(settings.preferredPlayer)) }
    PlaybackPickerDialog(
        title = "Preferred player",
        onClose = onClose,
        onConfirm = { settings.setPreferredPlayer(selected.value.name) },
    ) {
        Column {
            PlayerChoice.entries.forEach { choice ->
                PlayerChoiceItem(choice = choice, selected = selected.value, onSelect = { selected.value = it })
            }
        }
    }
}

@Composable
private fun AudioLanguageDialog(settings: SettingsStore, audioLang: MutableState<String?>, onClose: () -> Unit) {
    val selected = remember { mutableStateOf(audioLang.value) }
    PlaybackPickerDialog(
        title = "Preferred audio language",
        onClose = onClose,
        onConfirm = {
            settings.setPreferredAudioLanguage(selected.value)
            audioLang.value = selected.value
        },
    ) {
        LanguageDialogContent(AUDIO_LANGUAGE_OPTIONS, selected)
    }
}

@Composable
private fun BufferPresetDialog(settings: SettingsStore, onClose: () -> Unit) {
    // A stored custom triple matches no preset, so no row starts selected.
    val selected = remember {
        val current = Triple(settings.bufferMinMs, settings.bufferMaxMs, settings.bufferForPlaybackMs)
        mutableStateOf(BUFFER_PRESETS.indexOfFirst { it.second == current }.takeIf { it >= 0 })
    }
    PlaybackPickerDialog(
        title = "Buffer preset",
        onClose = onClose,
        onConfirm = {
            selected.value?.let { idx ->
                val (minMs, maxMs, forPlaybackMs) = BUFFER_PRESETS[idx].second
                settings.setBufferPreset(minMs, maxMs, forPlaybackMs)
            }
        },
    ) {
        val item = BufferPresetItem(selected)
        LazyColumn(Modifier.fillMaxWidth()) {
            items(BUFFER_PRESETS.size) { idx -> item(this, idx) }
        }
    }
}

@Composable
private fun DiskCacheDialog(settings: SettingsStore, onClose: () -> Unit) {
    val selected = remember { mutableStateOf(settings.diskCacheMb) }
    val sizes = DISK_CACHE_OPTIONS.map { it.first }
    PlaybackPickerDialog(
        title = "Disk cache",
        onClose = onClose,
        onConfirm = { settings.setDiskCacheMb(selected.value) },
    ) {
        val itemKey = DiskCacheItemsKey({ it }, sizes)
        LazyColumn(Modifier.fillMaxWidth()) {
            items(
                count = sizes.size,
                key = { itemKey(it) ?: it },
                contentType = DiskCacheItemsContentType({ null }, sizes),
            ) { idx ->
                val (mb, label) = DISK_CACHE_OPTIONS[idx]
                val onClick = DiskCacheSelectOnClick(mb, selected)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .tvFocusRing(RoundedCornerShape(10.dp))
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = selected.value == mb,
                        onClick = onClick,
                        colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(label, color = textPrimary)
                }
            }
        }
    }
}
