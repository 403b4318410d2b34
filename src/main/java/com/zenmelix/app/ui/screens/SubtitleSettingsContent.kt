/*
 * Builds the Subtitles settings screen as one lazy list whose rows read and write state holders
 * handed in by the caller, so the caller keeps owning that state. Each item passes the matching
 * holders, and often the SettingsStore, to one group composable. The two toggles here save each
 * new value through the SettingsStore first and then copy it into their state so the switch
 * redraws.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore

/** Scrollable groups of the Subtitle settings sub-screen. */
@Suppress("UnusedReceiverParameter")
internal class SubtitleSettingsContent(
    private val onBack: () -> Unit,
    private val settings: SettingsStore,
    private val onGoToIntegrations: () -> Unit,
    private val subLangs: MutableState<List<String>>,
    private val subLangPickerOpen: MutableState<Boolean>,
    private val defaultMode: MutableIntState,
    private val defaultModePickerOpen: MutableState<Boolean>,
    private val onlyMyLangs: MutableState<Boolean>,
    private val preferSdh: MutableState<Boolean>,
    private val forcedAuto: MutableState<Boolean>,
    private val subStyleVersion: MutableIntState,
    private val subStyleOpen: MutableState<Boolean>,
    private val subOffsetMs: MutableLongState,
    private val saveWithDownloads: MutableState<Boolean>,
    private val autoFetch: MutableState<Boolean>,
) {
    /**
     * The BoxScope receiver only lets this be called inside a Box; the body never uses it, which
     * is why the class suppresses the unused-receiver warning.
     */
    @Composable
    fun BoxScope.Content() {
        // The 24 dp bottom content padding adds space after the last group inside the scrolling
        // area, so it can scroll clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Each item has a fixed string key, which keeps a group's identity stable across
            // recompositions; keys must stay distinct, since LazyColumn rejects duplicates.
            item("header") { SettingsSectionHeader("Subtitles", onBack = onBack) }

            item("sub_lang_group") {
                // The holders themselves are passed, not their current values, so edits made
                // inside the group reach the caller's state directly.
                SubtitleLanguageGroupItem(subLangs, subLangPickerOpen, defaultMode, defaultModePickerOpen)
            }

            item("sub_behaviour_group") {
                SubtitleSettingsGroupItem(settings, onlyMyLangs, preferSdh, forcedAuto)
            }

            item("sub_appearance_group") {
                SubtitleSettingsStyleItem(settings, subStyleVersion, subStyleOpen)
            }

            item("subTiming") {
                SubtitleTimingItem(settings, subOffsetMs)
            }

            item("sub_downloads_group") {
                // Subtitle download and online-fetch toggles, plus a link to subtitle sources.
                SettingsGroup {
                    // The store is written before the flag; updating only the flag would move the
                    // switch without saving the choice.
                    SettingsToggleRow(
                        icon = Icons.Filled.Download,
                        title = "Save subtitles with downloads",
                        subtitle = "Downloads keep the best subtitles in your languages",
                        checked = saveWithDownloads.value,
                        onCheckedChange = {
                            settings.setSubtitleSaveWithDownloads(it)
                            saveWithDownloads.value = it
                        },
                    )
                    SettingsToggleRow(
                        icon = Icons.Filled.CloudDownload,
                        title = "Auto-fetch subtitles online",
                        subtitle = "When a title has no subtitles, search for them automatically",
                        checked = autoFetch.value,
                        onCheckedChange = {
                            settings.setSubtitleAutoFetchOnline(it)
                            autoFetch.value = it
                        },
                    )
                    // Navigation is left to the caller's callback; this row holds no state.
                    SettingsNavRow(
                        icon = Icons.Filled.Extension,
                        title = "Subtitle sources",
                        subtitle = "Subtitle addons, in Addons & Integrations",
                        onClick = onGoToIntegrations,
                    )
                }
            }
        }
    }
}
