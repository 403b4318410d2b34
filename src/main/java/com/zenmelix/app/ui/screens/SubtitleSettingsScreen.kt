/*
 * Builds the subtitle settings screen from the repository's settings, holding one piece of Compose
 * state per setting and per open dialog, each seeded from the store when the screen first
 * composes. All of that state goes to the content inside the glowing background, and three dialogs
 * are shown or hidden by their boolean flags. The language and default-mode dialogs write the
 * choice to the store, then to the matching state, then close. The style dialog is given the store
 * directly, and closing it only increments a counter. The default-mode dialog keeps its own
 * selection and passes it out only when OK is pressed.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

@Composable
fun SubtitleSettingsScreen(
    repository: StreamRepository,
    onBack: () -> Unit = {},
    onOpenIntegrations: () -> Unit = {}
) {
    // Because remember keeps the value it was first given, a store change shows on this screen
    // only when the same callback also writes the matching state.
    val settings = repository.settings
    val languages = remember { mutableStateOf(settings.subtitleLanguages) }
    val showLanguagePicker = remember { mutableStateOf(false) }
    val showStyleDialog = remember { mutableStateOf(false) }
    // Bumped each time the style dialog is dismissed.
    val styleVersion = remember { mutableIntStateOf(0) }
    // Holds one of the codes 0, 1 or 2 offered by SubtitleDefaultModeDialog.
    val defaultMode = remember { mutableIntStateOf(settings.subtitleDefaultMode) }
    val showDefaultModeDialog = remember { mutableStateOf(false) }
    val onlyMyLanguages = remember { mutableStateOf(settings.subtitleOnlyMyLanguages) }
    val preferSdh = remember { mutableStateOf(settings.subtitlePreferSdh) }
    val forcedAutoShow = remember { mutableStateOf(settings.subtitleForcedAutoShow) }
    val saveWithDownloads = remember { mutableStateOf(settings.subtitleSaveWithDownloads) }
    val autoFetchOnline = remember { mutableStateOf(settings.subtitleAutoFetchOnline) }
    val offsetMs = remember { mutableLongStateOf(settings.subtitleOffsetMs) }

    GlowBackground {
        // The content's rows write the store themselves and then the state they are handed.
        with(SubtitleSettingsContent(
            onBack = onBack,
            settings = settings,
            onGoToIntegrations = onOpenIntegrations,
            subLangs = languages,
            subLangPickerOpen = showLanguagePicker,
            defaultMode = defaultMode,
            defaultModePickerOpen = showDefaultModeDialog,
            onlyMyLangs = onlyMyLanguages,
            preferSdh = preferSdh,
            forcedAuto = forcedAutoShow,
            subStyleVersion = styleVersion,
            subStyleOpen = showStyleDialog,
            subOffsetMs = offsetMs,
            saveWithDownloads = saveWithDownloads,
            autoFetch = autoFetchOnline,
        )) { Content() }
    }

    // Each dialog is composed only while its flag is true, so closing it drops its remembered
    // state; on reopening it is seeded again from the current value.
    if (showLanguagePicker.value) {
        // The picked list goes both to the store and to the local state, because the local state
        // is what the next opening of the picker receives as initial.
        SubtitleLanguagePickerDialog(
            initial = languages.value,
            onDismiss = { showLanguagePicker.value = false },
            onDone = { picked ->
                settings.subtitleLanguages = picked
                languages.value = picked
                showLanguagePicker.value = false
            }
        )
    }

    // The screen keeps no copy of the style values. The only thing that changes here is the
    // counter passed on as subStyleVersion. It is incremented on every close, even if nothing was
    // changed, for example from 0 to 1 on the first close.
    if (showStyleDialog.value) {
        SubtitleStyleDialog(
            settings = settings,
            onDismiss = {
                showStyleDialog.value = false
                styleVersion.intValue++
            }
        )
    }

    // Cancel or a tap outside the dialog leaves both the store and defaultMode as they were; only
    // OK writes them.
    if (showDefaultModeDialog.value) {
        SubtitleDefaultModeDialog(
            initial = defaultMode.intValue,
            onDismiss = { showDefaultModeDialog.value = false },
            onDone = { picked ->
                settings.subtitleDefaultMode = picked
                defaultMode.intValue = picked
                showDefaultModeDialog.value = false
            }
        )
    }
}

/** Picks whether subtitles turn on by themselves when a video opens. */
@Composable
private fun SubtitleDefaultModeDialog(
    initial: Int,
    onDismiss: () -> Unit,
    onDone: (Int) -> Unit
) {
    // Changed only by the radio buttons and sent out only by OK. Dismissing the dialog discards
    // it.
    var selected by remember { mutableIntStateOf(initial) }
    // Each triple holds a mode code, a title and a hint. The code is what gets stored. If initial
    // matches none of 0, 1 or 2, no button shows as selected, and pressing OK returns initial
    // unchanged.
    val options = listOf(
        Triple(
            0,
            "On in my languages",
            "Subtitles turn on when they're in one of your preferred languages"
        ),
        Triple(
            1,
            "Always on",
            "A subtitle always turns on \u2014 your languages first, otherwise the first available"
        ),
        Triple(
            2,
            "Off",
            "Subtitles never turn on by themselves \u2014 pick one in the player when you want it"
        )
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDone(selected) }) { ElegantText("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { ElegantText("Cancel") } },
        title = { ElegantText("Subtitles by default") },
        text = {
            Column {
                // Each Triple is destructured into its code, title and hint, and the rows appear
                // in list order: 0, then 1, then 2.
                for ((mode, title, hint) in options) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the button itself changes the selection, since the row carries no
                        // click handler. A button shows as selected when its code equals the
                        // selection.
                        RadioButton(
                            selected = selected == mode,
                            onClick = { selected = mode },
                            colors = RadioButtonDefaults.colors(selectedColor = LocalPalette.current.accent)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(text = title, color = textPrimary)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = hint,
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    )
}

/** Dialog text in the screen's type: primary colour, medium weight. */
@Composable
private fun ElegantText(text: String) {
    // Used for the dialog's title and both buttons, so they share one colour and weight.
    Text(text = text, color = textPrimary, fontWeight = FontWeight.Medium)
}
