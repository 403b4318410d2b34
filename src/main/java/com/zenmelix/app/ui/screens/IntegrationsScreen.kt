/*
 * Renders the integrations settings list: a lazy column of debrid key cards, fold-out watch-sync
 * cards, a library sync row and a closing note, all reading and writing the repository's settings.
 * Key entry runs from DebridCard, an expandable card with Open, Clear and Add/Change buttons, into
 * ApiKeyDialog. The dialog either saves the typed key directly, or, when it has both a validator
 * and a validated-save callback, runs the check in a coroutine and stores the key with its
 * verdict. Stored values are read inside remember blocks keyed on an integer tick, so a card
 * re-reads them only after a save or clear bumps that tick. LibrarySyncRow and doSync share a busy
 * flag so the row starts one sync at a time, and MdbHomeRatingsBlock merges every rating source it
 * sees into a persisted set with per-source toggles.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.data.KeyValidation
import com.zenmelix.app.data.MdbListApi
import com.zenmelix.app.data.MdbRatingsResolver
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.debrid.DebridSupport
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Integrations: debrid services, Trakt, Simkl, MDBList, TMDB and library sync. */
@Composable
fun IntegrationsScreen(
    repository: StreamRepository,
    onBack: () -> Unit = {},
) {
    // Every card below reads and writes stored keys, verdicts and sync state through this settings
    // object.
    val s = repository.settings
    GlowBackground {
        // Each item gets a fixed key so the lazy list can identify each group across
        // recompositions.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item(key = "header") {
                SettingsSectionHeader(
                    title = "Integrations",
                    subtitle = "Connect debrid, tracking and metadata services.",
                    onBack = onBack,
                )
            }

            // --- Debrid ---------------------------------------------------
            item(key = "debrid_group") {
                // debridTick is the remember key for the three under-testing rows. Every save from
                // their dialogs increments it, so each row recomputes whether a key is present.
                // For example, saving a blank Premiumize key moves the tick from 0 to 1,
                // isNullOrBlank becomes true, and the row shows as unconfigured.
                var debridTick by remember { mutableIntStateOf(0) }
                // Each flag is handed to its row as a MutableState, so a tap on the row can set it
                // to true. The matching dialog below stays shown while the flag is true.
                val showPremiumizeDialog = remember { mutableStateOf(false) }
                val showDebridLinkDialog = remember { mutableStateOf(false) }
                val showOffcloudDialog = remember { mutableStateOf(false) }
                SettingsGroup {
                    // A plain save stores only the key. A validated save stores the key together
                    // with the verdict returned by validateKey. statusProvider turns that stored
                    // verdict into the badge text through keyStatusText.
                    DebridCard(
                        title = "Real-Debrid", subtitle = "Premium streaming via rdb",
                        keyLinkText = "Get your free API key", keyLinkUrl = "https://real-debrid.com/apitoken",
                        helpText = "Real-Debrid streams require a premium account (or a token#premium key). Need more help?",
                        keyProvider = { s.realDebridApiKey }, onSave = { s.realDebridApiKey = it },
                        modifier = Modifier.padding(bottom = 8.dp, top = 6.dp),
                        validateKey = { KeyValidation.realDebrid(it) }, onSaveValidated = { k, v -> s.realDebridApiKey = k; s.realDebridKeyStatus = v },
                        statusProvider = { keyStatusText(s.realDebridKeyStatus) },
                    )
                    // Same wiring as the card above, without help text; the verdict goes to this
                    // provider's own status field.
                    DebridCard(
                        title = "Torbox", subtitle = "Torrent caching & streaming",
                        keyLinkText = "Get your API key", keyLinkUrl = "https://torbox.app/settings",
                        keyProvider = { s.torboxApiKey }, onSave = { s.torboxApiKey = it },
                        modifier = Modifier.padding(bottom = 8.dp),
                        validateKey = { KeyValidation.torbox(it) }, onSaveValidated = { k, v -> s.torboxApiKey = k; s.torboxKeyStatus = v },
                        statusProvider = { keyStatusText(s.torboxKeyStatus) },
                    )
                    // Same wiring again, with this provider's own key and status fields.
                    DebridCard(
                        title = "AllDebrid", subtitle = "Link unlocking",
                        keyLinkText = "Get your free API key", keyLinkUrl = "https://alldebrid.com/apikeys",
                        keyProvider = { s.allDebridApiKey }, onSave = { s.allDebridApiKey = it },
                        modifier = Modifier.padding(bottom = 8.dp),
                        validateKey = { KeyValidation.allDebrid(it) }, onSaveValidated = { k, v -> s.allDebridApiKey = k; s.allDebridKeyStatus = v },
                        statusProvider = { keyStatusText(s.allDebridKeyStatus) },
                    )
                    // Under-testing providers: a tap opens the key dialog below, which checks the
                    // key with the service as it saves; debridTick re-reads the rows after a save.
                    PremiumizeRowContent(remember(debridTick) { !s.premiumizeApiKey.isNullOrBlank() }, s, showPremiumizeDialog)()
                    DebridLinkRowContent(remember(debridTick) { !s.debridLinkApiKey.isNullOrBlank() }, s, showDebridLinkDialog)()
                    OffcloudRowContent(remember(debridTick) { !s.offcloudApiKey.isNullOrBlank() }, s, showOffcloudDialog)()
                }
                // Arguments are positional: title, link text, link URL, current key, enabled,
                // plain save, dismiss, help text, validator, validated save. The plain save sets
                // the stored verdict to null because that key has not been checked. Both save
                // paths bump debridTick so the row above refreshes.
                if (showPremiumizeDialog.value) ApiKeyDialog(
                    "Premiumize API Key", "Get your API key at premiumize.me", "https://www.premiumize.me", s.premiumizeApiKey, true,
                    { s.premiumizeApiKey = it; s.premiumizeKeyStatus = null; debridTick++ }, { showPremiumizeDialog.value = false },
                    "Premiumize is under testing. To remove the key, clear the field and save.",
                    { ApiKeyValidators.premiumizeValidator(it) }, { k, v -> s.premiumizeApiKey = k; s.premiumizeKeyStatus = v; debridTick++ },
                )
                // Same argument order as the dialog above; only the settings fields and texts
                // differ.
                if (showDebridLinkDialog.value) ApiKeyDialog(
                    "Debrid-Link API Key", "Get your API key at debrid-link.com", "https://debrid-link.com", s.debridLinkApiKey, true,
                    { s.debridLinkApiKey = it; s.debridLinkKeyStatus = null; debridTick++ }, { showDebridLinkDialog.value = false },
                    "Debrid-Link is under testing. To remove the token, clear the field and save.",
                    { ApiKeyValidators.debridLinkValidator(it) }, { k, v -> s.debridLinkApiKey = k; s.debridLinkKeyStatus = v; debridTick++ },
                )
                // Same pattern for the third under-testing provider.
                if (showOffcloudDialog.value) ApiKeyDialog(
                    "Offcloud API Key", "Get your API key at offcloud.com", "https://offcloud.com", s.offcloudApiKey, true,
                    { s.offcloudApiKey = it; s.offcloudKeyStatus = null; debridTick++ }, { showOffcloudDialog.value = false },
                    "Offcloud is under testing. To remove the key, clear the field and save.",
                    { ApiKeyValidators.offcloudValidator(it) }, { k, v -> s.offcloudApiKey = k; s.offcloudKeyStatus = v; debridTick++ },
                )
            }

            // --- Watch sync -----------------------------------------------
            item(key = "watch_sync_header") {
                SettingsSectionHeader(
                    title = "Watch-history sync",
                    subtitle = "Report everything you watch to a tracker.",
                )
            }
            // Trakt and Simkl link in the browser and take the pasted code (TraktSimklSection.kt);
            // MDBList checks its key as it is saved.
            item(key = "fold_trakt") { TraktItem(s)(this) }
            item(key = "fold_simkl") { SimklItem(s)(this) }
            item(key = "fold_mdblist") { MdblistItem(s)(this) }
            // The subtitle is computed from the stored key when this item composes, so it reflects
            // the key as it was at that time.
            item(key = "fold_tmdb") {
                FoldedIntegration(
                    Icons.Filled.Movie, "TMDB",
                    if (s.tmdbApiKey.isNullOrBlank()) "Not connected" else "API key saved",
                ) {
                    // The verdict of the last check lives with this card only; the key itself is
                    // stored as typed.
                    var tmdbStatus by remember { mutableStateOf<String?>(null) }
                    Column(modifier = Modifier.padding(12.dp)) {
                        DebridCard(
                            logo = "TMDB", description = "Posters, cast, details and search from The Movie Database.",
                            signupUrl = "https://www.themoviedb.org/settings/api", signupHint = "Get your API key at themoviedb.org",
                            key = { s.tmdbApiKey }, onKeyChange = { s.tmdbApiKey = it; tmdbStatus = null },
                            validator = { k -> TmdbKeyValidator()(k) },
                            statusStore = { k, st -> s.tmdbApiKey = k; tmdbStatus = st }, statusRead = { tmdbStatus },
                        )
                    }
                }
            }

            // The row needs the repository itself, not just settings, because it checks whether
            // sync is linked and runs the sync.
            item(key = "library_sync") { LibrarySyncRow(repository) }

            item(key = "note") {
                Text(
                    text = "Watch-history sync runs only for the account you signed in with. Connect Trakt, Simkl, MDBList or TMDB from the Trakt/Simkl sign-in flows once those are configured.",
                    color = TextSecondary, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }

        }
    }
}

/** Card status for a stored key check verdict ("working", "rejected", "unreachable" or none). */
private fun keyStatusText(verdict: String?): String =
    DebridSupport.accountStateText(DebridSupport.accountState(keyPresent = true, persistedVerdict = verdict))

/** Row for a debrid provider that is still under testing. */
@Composable
internal fun UnderTestingDebridRow(
    name: String, state: DebridSupport.AccountState, configured: Boolean, onClick: () -> Unit,
) {
    // The when has no else branch, so it compiles only while it covers every AccountState value.
    // Adding a state means adding a subtitle here.
    SettingsStaticRow(
        icon = Icons.Filled.Bolt,
        title = name,
        subtitle = when (state) {
            DebridSupport.AccountState.ACTIVE -> "Connected — under testing"
            DebridSupport.AccountState.INVALID -> "Key not accepted"
            DebridSupport.AccountState.UNREACHABLE -> "Key saved — couldn't check"
            DebridSupport.AccountState.NOT_CHECKED -> "API key saved — not checked"
            DebridSupport.AccountState.CHECKING -> "Checking…"
            DebridSupport.AccountState.NO_KEY -> "Under testing — add your API key"
        },
        trailing = {
            if (configured) {
                Text(
                    "Under testing",
                    color = LocalPalette.current.accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
                )
            } else {
                Icon(Icons.Filled.ChevronRight, contentDescription = "Configure $name", tint = TextSecondary)
            }
        },
        onClick = onClick,
    )
}

/** An expandable settings card that lists a debrid provider, its API key status, and lets users supply their key. */
@Composable
private fun DebridCard(
    title: String, subtitle: String, keyLinkText: String, keyLinkUrl: String,
    keyProvider: () -> String?, onSave: (String) -> Unit, modifier: Modifier = Modifier,
    helpText: String? = null,
    enabled: Boolean = true,
    // Checks a key before saving (null = save without checking).
    validateKey: (suspend (String) -> String)? = null,
    // Persists the key together with its verdict from [validateKey].
    onSaveValidated: ((String, String) -> Unit)? = null,
    statusProvider: () -> String = { "" },
) {
    // The card keeps its own view of the stored key, the key input, dialog and expansion flags,
    // and a short-lived confirmation message.
    val context = LocalContext.current
    val p = LocalPalette.current
    // refreshTick keys hasKey and keyInput. Save, Clear and validated save each bump it, so both
    // values are re-read from keyProvider.
    var refreshTick by remember { mutableIntStateOf(0) }
    val hasKey = remember(refreshTick) { !keyProvider().isNullOrBlank() }
    // This copy of the key seeds the dialog. Because its remember is keyed on the tick, it resets
    // to the stored value after every change.
    var keyInput by remember(refreshTick) { mutableStateOf(keyProvider() ?: "") }
    // showDialog and expanded are not keyed on the tick, so a save does not collapse the card or
    // reopen the dialog.
    var showDialog by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Transient confirmation from the last change; cleared after a few seconds.
    var flash by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The effect is keyed on flash, so each new message restarts it and the 3.5 s timer starts
    // over. For example, a save at t=0 shows "API key saved.", and a Clear at t=2 s replaces it so
    // the new message lasts until t=5.5 s. When flash is set back to null the effect runs again,
    // but the null check ends it at once.
    LaunchedEffect(flash) {
        if (flash != null) { delay(3500); flash = null }
    }

    GlassCard(modifier = modifier.fillMaxWidth()) {
        // The whole header column toggles the expanded section, not just the title row.
        Column(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Bolt, contentDescription = null, tint = p.accent)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // The badge appears only when a key is stored. A blank status falls back to "Key
                // saved"; for example, the default statusProvider returns "", so cards without a
                // verdict show "Key saved".
                if (hasKey) {
                    Text(statusProvider().ifBlank { "Key saved" }, color = p.accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }
            // Tone 0 uses the accent color and any other value uses the error color. The shown
            // code only ever sets tone 0.
            flash?.let { (msg, tone) ->
                Spacer(Modifier.height(8.dp))
                Text(msg, color = if (tone == 0) p.accent else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            }
            AnimatedVisibility(visible = expanded) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    // runCatching keeps a failed launch, such as when no activity can handle the
                    // link, from escaping the click handler.
                    TextButton(onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(keyLinkUrl))) }
                    }) { Text("Open", color = TextPrimary) }
                    Spacer(Modifier.weight(1f))
                    // Clear stores an empty string through onSave, empties the local copy and
                    // bumps the tick. hasKey then turns false, which hides the badge and this
                    // button. The stored verdict is not touched here.
                    if (hasKey) TextButton(onClick = {
                        scope.launch {
                            onSave("")
                            keyInput = ""
                            refreshTick++
                            flash = "API key removed." to 0
                        }
                    }) { Text("Clear", color = MaterialTheme.colorScheme.error) }
                    // The label and the dialog are the same for adding and replacing a key; only
                    // the text follows hasKey.
                    TextButton(onClick = { showDialog = true }) { Text(if (hasKey) "Change key" else "Add key", color = p.accent) }
                }
            }
        }
        if (showDialog) {
            // The dialog gets the card's copy of the key. The plain save updates the store, the
            // copy and the tick, and shows a flash. The validated path wraps the caller's callback
            // so it also bumps refreshTick, without a flash. When no validated callback is given,
            // null is passed through so the dialog always uses the plain save.
            ApiKeyDialog(
                title = title, keyLinkText = keyLinkText, keyLinkUrl = keyLinkUrl, currentKey = keyInput, enabled = enabled,
                onSave = { onSave(it); keyInput = it; refreshTick++; flash = "API key saved." to 0 },
                onDismiss = { showDialog = false },
                helpText = helpText,
                validateKey = validateKey,
                onSaveValidated = if (onSaveValidated == null) null else { k, v -> onSaveValidated(k, v); refreshTick++ },
            )
        }
    }
}

/** API key entry for a service; optionally validates the key before it is saved. */
@Composable
internal fun ApiKeyDialog(
    title: String,
    keyLinkText: String,
    keyLinkUrl: String,
    currentKey: String?,
    enabled: Boolean,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    helpText: String? = null,
    validateKey: (suspend (String) -> String)? = null,
    onSaveValidated: ((String, String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The input is seeded from currentKey only once. A later change to currentKey while the dialog
    // is open does not overwrite what the user typed.
    var keyInput by remember { mutableStateOf(currentKey ?: "") }
    var showKey by remember { mutableStateOf(false) }
    // saveFailed is set when a save callback throws and cleared as soon as the user edits the
    // field.
    var saveFailed by remember { mutableStateOf(false) }
    // While a check runs, checking disables Save and changes its label, so a second tap cannot
    // launch a second validation.
    var checking by remember { mutableStateOf(false) }
    // Colored verdict under the field: message and whether it is an error.
    var verdictMsg by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The scope belongs to the dialog's composition, so dismissing the dialog cancels a check that
    // is still in flight.
    val dialogScope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val typed = keyInput.trim()
                    if (onSaveValidated != null && validateKey != null && typed.isNotBlank()) {
                        // The validated path runs only when both callbacks exist and the trimmed
                        // input is non-blank. A blank input, for example "   ", always goes
                        // through the plain onSave. That is how clearing the field and saving
                        // removes a key.
                        checking = true
                        dialogScope.launch {
                            // Any exception from the validator becomes null. Nothing is saved, the
                            // dialog stays open and it asks the user to retry.
                            val verdict = runCatching { validateKey(typed) }.getOrNull()
                            checking = false
                            // A non-null verdict is stored whatever it says, including a
                            // rejection, and the dialog then closes. The key itself is saved
                            // trimmed.
                            if (verdict == null) {
                                verdictMsg = "Couldn't check the key. Please try again." to true
                            } else {
                                // If storing throws, the dialog stays open and shows the
                                // secure-save error instead of the verdict.
                                try {
                                    onSaveValidated(typed, verdict)
                                    onDismiss()
                                } catch (e: Exception) {
                                    saveFailed = true
                                }
                            }
                        }
                    } else {
                        // Show an in-dialog error instead of crashing if the key can't be stored.
                        try {
                            // This path saves without any check; onDismiss runs only if onSave
                            // returned normally.
                            onSave(typed)
                            onDismiss()
                        } catch (e: Exception) {
                            saveFailed = true
                        }
                    }
                },
                enabled = enabled && !checking,
            ) { Text(if (checking) "Checking…" else "Save", color = LocalPalette.current.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = TextSecondary) } },
        title = { Text(title, color = TextPrimary) },
        text = {
            Column {
                // Typing clears both the save error and the verdict message, so stale feedback
                // never sits under new input.
                OutlinedTextField(
                    value = keyInput, onValueChange = { keyInput = it; saveFailed = false; verdictMsg = null }, modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text("API Key", color = TextSecondary) },
                    trailingIcon = {
                        IconButton(onClick = { showKey = !showKey }, enabled = enabled) {
                            Icon(
                                if (showKey) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (showKey) "Hide key" else "Show key", tint = TextSecondary,
                            )
                        }
                    },
                    visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(keyLinkUrl)))
                }) { Text(keyLinkText, color = LocalPalette.current.accent) }
                if (helpText != null) {
                    Text(helpText, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                if (saveFailed) {
                    Text("Could not save the API key securely. Please try again.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                verdictMsg?.let { (msg, isError) ->
                    Spacer(Modifier.height(8.dp))
                    Text(msg, color = if (isError) MaterialTheme.colorScheme.error else LocalPalette.current.accent, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                }
                // When disabled, the field, visibility toggle and Save button are all inactive,
                // and this note explains why.
                if (!enabled) {
                    Text("Currently under testing — coming soon.", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Library sync status row. Runs a sync automatically when the last one was more than 15 minutes
 * ago; tapping the row syncs on demand.
 */
@Composable
private fun LibrarySyncRow(repository: StreamRepository) {
    // The row shows sync status, runs a sync on entry when the last one is old enough, and runs
    // one on tap.
    val s = repository.settings
    val scope = rememberCoroutineScope()
    // tick keys linked and lastResult. doSync's onDone bumps it, so the status text re-reads
    // settings after each sync.
    var tick by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    val linked = remember(tick) { repository.librarySyncLinked() }
    val lastResult = remember(tick) { s.librarySyncLastResult }

    // This effect runs once each time the row enters composition. The threshold is 15 × 60,000 =
    // 900,000 ms. For example, a last sync 20 minutes ago (1,200,000 ms) triggers a sync, and a
    // stored time of 0 always qualifies.
    LaunchedEffect(Unit) {
        // Kick one background sync if the last one was >15 minutes ago.
        if (linked && (System.currentTimeMillis() - s.librarySyncLastAt) > 15 * 60_000L) {
            // The getter and setter lambdas let doSync read and change the row's current busy
            // state rather than a captured copy.
            doSync(linked, scope, { busy }, { busy = it }, repository) { tick++ }
        }
    }

    // Precedence: not linked comes first, then an active sync, then a missing result; otherwise
    // the stored last result is shown as is.
    val statusText = when {
        !linked -> "Link Trakt or Simkl above to sync your library"
        busy -> "Syncing…"
        lastResult.isNullOrBlank() -> "Keep this library in sync with Trakt and Simkl"
        else -> lastResult
    }
    SettingsStaticRow(
        icon = Icons.Filled.Sync, title = "Library sync", subtitle = statusText,
        trailing = {
            if (linked) {
                Text(
                    if (busy) "…" else "Sync",
                    color = LocalPalette.current.accent, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
                )
            } else {
                Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = TextSecondary)
            }
        },
        onClick = { doSync(linked, scope, { busy }, { busy = it }, repository) { tick++ } },
    )
}

/**
 * Shared by the automatic and the tapped sync. The busy flag lives in the caller and is accessed
 * through the two lambdas.
 */
private fun doSync(
    linked: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    getBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    repository: StreamRepository,
    onDone: () -> Unit,
) {
    // Returns without doing anything while busy or unlinked, so repeated taps do not start
    // overlapping syncs.
    if (getBusy() || !linked) return
    // Busy is set before the coroutine launches, so a second call in the same frame already sees
    // it and returns.
    setBusy(true)
    scope.launch {
        // runCatching swallows sync failures, so busy is reset and onDone runs after both success
        // and failure.
        runCatching { repository.syncLibraryWithServices() }
        setBusy(false)
        onDone()
    }
}

/** A card with an icon, title and status that expands to show [content] when tapped. */
@Composable
internal fun FoldedIntegration(
    icon: androidx.compose.ui.graphics.vector.ImageVector, title: String,
    subtitle: String, content: @Composable () -> Unit,
) {
    // Expansion state is per card. The content is composed only while visible, so state remembered
    // inside it, such as the TMDB check verdict, is dropped after the card collapses.
    val p = LocalPalette.current
    var expanded by remember { mutableStateOf(false) }
    GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = p.accent)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = (if (expanded) "Collapse " else "Expand ") + title,
                    tint = TextSecondary,
                )
            }
            AnimatedVisibility(visible = expanded) {
                content()
            }
        }
    }
}

/** Toggles for which MDBList rating sources are shown on Home cards; the source list grows as new sources are seen. */
@Composable
internal fun MdbHomeRatingsBlock(store: com.zenmelix.app.data.SettingsStore, apiKey: String) {
    // These are local copies seeded from the store. Each change is written to the store as well,
    // so the two stay in step.
    var known by remember { mutableStateOf(store.mdblistKnownSources) }
    var disabled by remember { mutableStateOf(store.mdblistDisabledSources) }
    val live by MdbRatingsResolver.ratings.collectAsState()
    // Keyed on apiKey, so this fetch runs again whenever the key changes. A failed request yields
    // an empty list, which union ignores.
    LaunchedEffect(apiKey) {
        // Sources returned for a sample title join the persistent known set.
        val fromServer = runCatching { MdbListApi(apiKey).ratings("tt1375666") }.getOrNull()?.sources?.map { it.key }
        union(store, fromServer ?: emptyList()) { known = it }
    }
    // Sources seen in resolved ratings join the known set too.
    LaunchedEffect(live) {
        // Each emission of the resolved-ratings map merges every source key found in it.
        union(store, live.values.flatMap { ratings -> ratings.sources.map { it.key } }) { known = it }
    }
    Text("Home card ratings", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(6.dp))
    Text("Shown small at the bottom of Home cards.", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
    // Listed keys sort by their position here. Unlisted keys share rank 8 and sort alphabetically
    // after them. For example, {"zz", "metacritic", "aa", "imdb"} orders as imdb, metacritic, aa,
    // zz.
    val order = listOf("imdb", "tmdb", "trakt", "letterboxd", "rt_critics", "rt_audience", "metacritic", "myanimelist")
    val visible = known.sortedWith(compareBy({ sourceRank(it, order) }, { it }))
    if (visible.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("Ratings will appear here after they're fetched", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        // With no known sources the block shows only the placeholder and no toggles.
        return
    }
    // A toggle is on unless its key is in the disabled set. A newly seen source therefore starts
    // enabled, because only switched-off keys are stored.
    visible.forEach { key ->
        SettingsToggleRow(
            icon = Icons.Filled.Star, title = MdbListApi.labelFor(key), subtitle = sourceHint(key),
            checked = key !in disabled,
            onCheckedChange = { on ->
                disabled = if (on) disabled - key else disabled + key
                store.mdblistDisabledSources = disabled
            },
        )
    }
}

/**
 * indexOf returns -1 for a key not in the list, which maps to order.size so unlisted keys rank
 * after all listed ones.
 */
private fun sourceRank(key: String, order: List<String>) = order.indexOf(key).let { if (it < 0) order.size else it }

/**
 * Any key without an entry here gets the generic hint.
 */
private fun sourceHint(key: String) = when (key) {
    "rt_critics" -> "Percent score"
    "rt_audience" -> "Percent score"
    "metacritic" -> "Percent score"
    "trakt" -> "Percent score"
    "letterboxd" -> "Score out of 5"
    "imdb" -> "Score out of 10"
    "tmdb" -> "Score out of 10"
    "myanimelist" -> "Score out of 10"
    else -> "Rating source"
}

/**
 * Empty input returns at once. The store write and the state update happen only when the merge
 * adds a new key. For example, stored {imdb} plus [imdb, tmdb] gives {imdb, tmdb}, which is saved,
 * while [imdb] alone changes nothing.
 */
private fun union(store: com.zenmelix.app.data.SettingsStore, keys: Collection<String>, set: (Set<String>) -> Unit) {
    if (keys.isEmpty()) return
    val merged = store.mdblistKnownSources + keys
    if (merged != store.mdblistKnownSources) { store.mdblistKnownSources = merged; set(merged) }
}
