/*
 * Builds the settings hub from the repository's settings store, the installed-addon flow and the
 * account manager. Each row is written once, as the content lambda of a SettingsEntry. The same
 * lambdas serve two layouts: with a blank query the LazyColumn shows the section cards, and with
 * any other text it filters allEntries and lists the matches under one label per section. Values
 * that rows toggle are held in remembered state seeded from the store, and each handler writes
 * both, so the row redraws at once and the choice persists. A separate flag shows the Addons &
 * Integrations dialog.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stream
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.R
import com.zenmelix.app.data.AppStats
import com.zenmelix.app.data.CrashReports
import com.zenmelix.app.data.MotionPreferences
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.AccentTheme
import com.zenmelix.app.ui.theme.AppTheme
import com.zenmelix.app.ui.theme.accentWarm
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import java.text.DateFormat
import java.util.Date

/**
 * The settings hub: a search field, the account card, and the folded sections (Appearance,
 * Playback & Subs, Help) plus the rows that open the other settings screens. Every row of the hub
 * is also a [SettingsEntry], so a query shows the matching rows of all sections in one flat list.
 */
@Composable
fun SettingsScreen(
    repository: StreamRepository,
    onThemeChanged: () -> Unit,
    onAddons: () -> Unit,
    onPlaybackSettings: () -> Unit,
    onSubtitleSettings: () -> Unit,
    onAppearanceSettings: () -> Unit,
    onStreamsSettings: () -> Unit,
    onAbout: () -> Unit,
    onFeedback: () -> Unit,
    onAccount: () -> Unit,
    onIntegrations: () -> Unit,
    onDownloads: () -> Unit,
    onNotificationsSettings: () -> Unit,
) {
    // The store is read here only as a seed; later writes go through the toggle handlers below and
    // do not re-seed these remembered values.
    val settings = repository.settings
    val context = LocalContext.current
    // Holds the search text; any text that is not blank switches the list from cards to flat
    // matches.
    val settingsQuery = remember { mutableStateOf("") }
    // Shared by the dialog and by the rows that open or close it; every change in this screen goes
    // through setAddonsChooserOpen.
    val addonsChooserOpen = remember { mutableStateOf(false) }
    // The three expansion flags live only in plain remember, so they start folded each time the
    // hub enters composition.
    val appearanceExpanded = remember { mutableStateOf(false) }
    val playbackExpanded = remember { mutableStateOf(false) }
    val helpExpanded = remember { mutableStateOf(false) }
    // Starts as an empty list, so the addons row counts 0 enabled until the flow first emits.
    val installedAddons = repository.addons.collectAsState(initial = emptyList())
    // For example, three installed addons with two enabled give 2.
    val enabledAddons = installedAddons.value.count { it.enabled }
    val reducedMotion = MotionPreferences.reduced.collectAsState()
    // Seeded once from the store; after that only the continue-watching toggle changes it.
    val cwArtworkPoster = remember { mutableStateOf(settings.cwArtworkPoster) }
    val crashReports = remember { mutableStateOf(settings.sentryEnabled) }
    val accent = remember { mutableStateOf(AccentTheme.byName(settings.accentName)) }

    // Account facts are read once per visit; the account screen changes them, and returning here
    // composes the hub again.
    val account = remember { PlavioAccountManager(context, repository) }
    // Null unless the manager reports a signed-in user; null later shows as "Not signed in" and
    // counts as signed out.
    val plavioEmail = remember { account.email?.takeIf { account.isSignedIn() } }
    // Formats the last backup only when an email is shown and the timestamp is above 0. Otherwise
    // the value is null. The format is a medium date with a short time in the default locale.
    val plavioLastSync = remember {
        account.lastBackupAt.takeIf { plavioEmail != null && it > 0L }
            ?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) }
    }
    // True if any of three sign-ins exists: the account email, a non-blank Trakt token or a
    // non-blank Simkl token.
    val anySignedIn = plavioEmail != null || !settings.traktAccessToken.isNullOrBlank() ||
        !settings.simklToken.isNullOrBlank()
    // Takes the first non-null name in this order: profile, account, Trakt, Simkl. It is null when
    // all four are null.
    val displayName = settings.profileUserName ?: account.username ?: settings.traktUsername ?: settings.simklUsername

    // Section strings double as search group labels and lazy keys ("section_$section"), so each
    // section needs a distinct string.
    val sectionAccount = "Account"
    val sectionAddons = "Addons & Integrations"
    val sectionAppearance = stringResource(R.string.settings_appearance_title)
    val sectionPlayback = "Playback & Subs"
    val sectionNotifications = "Notifications"
    val sectionDownloads = "Downloads"
    val sectionHelp = "Help & about"

    // Each entry takes its section, a title, a space-separated keyword string for the search, and
    // the row content to draw.
    val appearanceEntries = listOf(
        SettingsEntry(sectionAppearance, "Theme", "theme dark light onyx ivory aurora frost true black amoled twilight pearl") {
            SettingsNavRow(
                Icons.Filled.Palette,
                "Theme",
                (AppTheme.entries.firstOrNull { it.name == settings.appTheme } ?: AppTheme.ONYX).label,
                onAppearanceSettings,
            )
        },
        SettingsEntry(sectionAppearance, "Accent colour", "accent color colour white weave crimson ocean violet emerald amber") {
            // Picking updates the local state, then the store, then calls onThemeChanged, so the
            // theme can be rebuilt from the saved name.
            AccentPickerRow(
                selected = accent.value,
                onSelect = { picked ->
                    accent.value = picked
                    settings.accentName = picked.name
                    onThemeChanged()
                },
            )
        },
        SettingsEntry(sectionAppearance, "Reduced motion", "animation motion hero slides pulses") {
            // The helper returns a composable lambda, which is invoked right away here.
            ReducedMotionToggleContent(context, reducedMotion)()
        },
        SettingsEntry(sectionAppearance, "Continue Watching posters", "continue watching cw poster backdrop artwork tiles") {
            CwArtworkPosterToggleContent(settings, cwArtworkPoster)()
        },
    )
    val playbackEntries = listOf(
        SettingsEntry(sectionPlayback, "Playback", "autoplay next episode keep screen on skip intro seek picture in picture pip player audio language buffer disk cache") {
            SettingsNavRow(Icons.Filled.PlayArrow, "Playback", "Autoplay, player, audio language, buffer", onPlaybackSettings)
        },
        SettingsEntry(sectionPlayback, "Streams", "streams sources quality order badges capsules autoplay rule file size logos") {
            SettingsNavRow(Icons.Filled.Stream, "Streams", "Quality order, autoplay rule, stream cards", onStreamsSettings)
        },
        SettingsEntry(sectionPlayback, "Subtitles", "subtitles captions languages sdh forced delay style font colour color size") {
            SettingsNavRow(Icons.Filled.ClosedCaption, "Subtitles", "Languages, defaults, appearance, delay", onSubtitleSettings)
        },
    )
    val helpEntries = listOf(
        SettingsEntry(sectionHelp, "Usage", "usage statistics stats launches time") {
            // Both stats are read once, when the row enters composition, and do not refresh while
            // it stays on screen.
            val launches = remember { AppStats.launchCount(context) }
            // Milliseconds become whole minutes, with the remainder dropped. For example,
            // 9,030,000 ms gives 150 minutes and shows "2 h 30 min", while 45 minutes shows "45
            // min".
            val minutes = remember { AppStats.foregroundMs(context) / 60_000L }
            SettingsStaticRow(
                Icons.Filled.BarChart,
                "Usage",
                "Opened $launches times · " + if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min",
            )
        },
        SettingsEntry(sectionHelp, "Crash reports", "crash reports sentry errors privacy") {
            // The toggle sets the state, the store and the live crash reporter in that order. The
            // reporter gets the application context so it does not hold the activity.
            SettingsToggleRow(
                icon = Icons.Filled.BugReport,
                title = "Send crash reports",
                subtitle = "Anonymous reports help fix crashes",
                checked = crashReports.value,
                onCheckedChange = { on ->
                    crashReports.value = on
                    settings.sentryEnabled = on
                    CrashReports.apply(context.applicationContext, on)
                },
            )
        },
        SettingsEntry(sectionHelp, "Feedback", "feedback contact report problem suggestion") {
            SettingsNavRow(Icons.Filled.Feedback, "Send feedback", "Tell us what works and what doesn't", onFeedback)
        },
        SettingsEntry(sectionHelp, "About", "about version update licences licenses privacy debug log") {
            SettingsNavRow(Icons.Filled.Info, "About", "Version, updates, licences", onAbout)
        },
    )
    // Every entry of the hub, in screen order, for the search.
    val allEntries = listOf(
        SettingsEntry(sectionAccount, "Account", "account sign in sign up profile backup sync email password") {
            // The account row repeats the email, or "Not signed in" when plavioEmail is null.
            SettingsNavRow(Icons.Filled.AccountCircle, "Account", plavioEmail ?: "Not signed in", onAccount)
        },
        SettingsEntry(sectionAddons, stringResource(R.string.settings_addons_title), "addons install manage catalogs sources") {
            // The same helper builds this row here and inside the dialog, so both share the
            // chooser flag and addon count.
            AddonsNavRowContent(enabledAddons, onAddons, installedAddons, addonsChooserOpen)()
        },
        SettingsEntry(sectionAddons, "Integrations", "integrations debrid torbox real-debrid trakt simkl mdblist tmdb keys") {
            IntegrationsNavRowContent(onIntegrations, addonsChooserOpen)()
        },
    ) + appearanceEntries + playbackEntries + listOf(
        SettingsEntry(sectionNotifications, "Notifications", "notifications episodes movies releases app updates downloads") {
            NotificationsNavRowContent(onNotificationsSettings)()
        },
        SettingsEntry(sectionDownloads, "Downloads", "downloads offline files") {
            SettingsNavRow(Icons.Filled.Download, "Downloads", "Your downloaded movies and shows", onDownloads)
        },
    ) + helpEntries

    // The dialog stays up while the flag is true; both dismissal and the Back button clear it.
    if (addonsChooserOpen.value) {
        AlertDialog(
            onDismissRequest = { setAddonsChooserOpen(addonsChooserOpen, false) },
            confirmButton = {
                TextButton(onClick = { setAddonsChooserOpen(addonsChooserOpen, false) }) {
                    Text(stringResource(R.string.dialog_back), color = accentWarm)
                }
            },
            title = { Text(sectionAddons, color = textPrimary) },
            text = {
                SettingsGroup(
                    { AddonsNavRowContent(enabledAddons, onAddons, installedAddons, addonsChooserOpen)() },
                    { IntegrationsNavRowContent(onIntegrations, addonsChooserOpen)() },
                )
            },
        )
    }

    GlowBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The title and search field sit outside the branch, so the field stays in place while
            // the user types.
            item(key = "title") { SettingsSectionHeader(stringResource(R.string.nav_settings)) }
            item(key = "search") { SettingsSearchField(settingsQuery)(this) }
            // Text made only of whitespace counts as blank and keeps the card layout.
            if (settingsQuery.value.isBlank()) {
                item(key = "account") {
                    // The account card object is built from the account facts above and composed
                    // through with(...) { invoke() }.
                    with(SettingsAccountItem(onAccount, anySignedIn, displayName, settings, plavioEmail, plavioLastSync)) { invoke() }
                }
                item(key = "addons") { SettingsGroup { with(AddonsNavItem(addonsChooserOpen)) { invoke() } } }
                // The appearance card gets the same entries that search uses, plus its expansion
                // flag.
                item(key = "appearance") { AppearanceCardItem(appearanceExpanded, appearanceEntries)(this) }
                item(key = "playback") { with(PlaybackNavItem(playbackExpanded, playbackEntries)) { invoke() } }
                item(key = "notifications") { SettingsGroup { with(NotificationsNavItem(onNotificationsSettings)) { invoke() } } }
                item(key = "downloads") { SettingsGroup { DownloadsNavItem(onDownloads)(this) } }
                item(key = "help") { HelpCardItem(sectionHelp, helpExpanded, helpEntries)(this) }
            } else {
                // The matches are recomputed on every composition from the current query.
                val matches = filterSettingsEntries(allEntries, settingsQuery.value)
                if (matches.isEmpty()) {
                    item(key = "no_matches") { NoMatchesMessage(settingsQuery)(this) }
                } else {
                    // One label per section, then that section's matching rows.
                    matches.groupBy { it.section }.forEach { (section, rows) ->
                        item(key = "section_$section") {
                            Text(
                                section,
                                color = textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
                            )
                        }
                        // Keys join section and title, so titles must be unique within a section,
                        // because LazyColumn rejects duplicate keys.
                        items(rows.size, key = { "match_${section}_${rows[it].title}" }) { index ->
                            ItemContentLambda(rows)(this, index)
                        }
                    }
                }
            }
        }
    }
}

