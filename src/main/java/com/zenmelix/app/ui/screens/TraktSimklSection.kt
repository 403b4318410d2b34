/*
 * Renders the settings rows for linking and unlinking two tracker accounts, one composable per
 * service, each built the same way: a status line, a link or unlink button, a code-paste dialog
 * and an unlink confirm dialog. Linking runs in a fixed order: a start helper clears the old
 * dialog state, makes a fresh PKCE pair, stores it, shows the dialog and opens the authorize page
 * in the browser. The user then pastes the returned code, and submit exchanges it together with
 * the stored verifier on the IO dispatcher. Sign-in state lives in the manager rather than in
 * Compose state, so each section bumps an integer tick after login or logout to make its
 * remembered login flag and username be read again. The two dialog composables hold no state of
 * their own; they draw what the section passes in and report clicks back.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.SettingsStore
import com.zenmelix.app.data.simkl.SimklApi
import com.zenmelix.app.data.simkl.SimklManager
import com.zenmelix.app.data.trakt.TraktApi
import com.zenmelix.app.data.trakt.TraktManager
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tracker account rows (Trakt, Simkl) for a settings fold: browser sign-in with a
 * pasted code, plus an unlink confirm dialog.
 */
@Composable
internal fun TraktFoldContent(settings: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalPalette.current
    // Remembered without a key, so the manager built on the first composition is reused for the
    // life of this composable even if a different settings store is passed later.
    val traktManager = remember { TraktManager(settings) }
    // Bumped after a successful login and after logout. The login flag and username below are
    // remembered against it, so each bump makes them be read from the manager again; without it
    // the row would keep showing the old linked state.
    var traktLoginTick by remember { mutableIntStateOf(0) }
    var showTraktDialog by remember { mutableStateOf(false) }
    // Holds the verifier pair for the current linking attempt. Both Reopen and Submit need it, and
    // it is cleared on success or dismiss, after which Submit returns without doing anything.
    var traktPkce by remember { mutableStateOf<TraktApi.Pkce?>(null) }
    var traktCode by remember { mutableStateOf("") }
    var traktError by remember { mutableStateOf<String?>(null) }
    // True while the code exchange runs; the dialog disables its text field and Submit button on
    // it, so the same code is not sent twice.
    var traktBusy by remember { mutableStateOf(false) }
    var showTraktLogoutDialog by remember { mutableStateOf(false) }
    val traktLoggedIn = remember(traktLoginTick) { traktManager.isLoggedIn() }
    val traktUsername = remember(traktLoginTick) { traktManager.getUsername() }

    // Falls back to a generic label when the manager returns no stored username.
    Text(
        if (traktLoggedIn) "Linked as ${traktUsername ?: "Trakt user"}. Your watchlist, personal lists and watched marks sync between Plavio and Trakt."
        else "Sync your watchlist, personal lists and watched marks with Trakt.",
        color = textSecondary, style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    if (traktLoggedIn) {
        OutlinedButton(onClick = { showTraktLogoutDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Unlink Trakt")
        }
    } else {
        // Setters are passed as lambdas so the plain helper can reset this composable's state
        // without holding the state objects itself.
        Button(
            onClick = { startTraktLogin(traktManager, context, { traktError = null }, { traktCode = "" }, { traktBusy = false }, { showTraktDialog = true }, { traktPkce = it }) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accent),
        ) { Text("Link Trakt") }
    }

    if (showTraktDialog) {
        // Reopen rebuilds the authorize URL from the same stored PKCE pair, so the reopened page
        // belongs to the current attempt rather than starting a new one.
        TraktCodeDialog(
            code = traktCode, onCodeChange = { traktCode = it },
            error = traktError, busy = traktBusy,
            onReopen = { traktPkce?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(traktManager.authorizeUrl(it)))) } },
            onSubmit = {
                val pkce = traktPkce ?: return@TraktCodeDialog
                val code = traktCode.trim()
                if (code.isEmpty()) { traktError = "Paste the code shown on the Trakt page."; return@TraktCodeDialog }
                traktBusy = true
                traktError = null
                scope.launch {
                    // The network exchange runs off the main thread; the state writes below run
                    // after withContext returns, back in the composition's coroutine scope.
                    val ok = withContext(Dispatchers.IO) { traktManager.loginWithCode(code, pkce.verifier) }
                    if (ok) {
                        traktBusy = false
                        // Bumping the tick switches the status text and button to their linked
                        // form; the dialog state is then cleared so a later link starts from
                        // scratch.
                        traktLoginTick++
                        showTraktDialog = false
                        traktPkce = null
                        traktCode = ""
                    } else {
                        traktBusy = false
                        // The PKCE pair and the pasted code are kept on failure, so the user can
                        // edit the code and submit again within the same attempt.
                        traktError = "That code didn't work. Try linking again."
                    }
                }
            },
            onDismiss = { showTraktDialog = false; traktPkce = null; traktCode = ""; traktError = null },
        )
    }

    // Confirm logs out, bumps the tick so the row returns to the Link button, and closes; Cancel
    // or an outside tap only closes.
    if (showTraktLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showTraktLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = { traktManager.logout(); traktLoginTick++; showTraktLogoutDialog = false }) {
                    Text("Unlink", color = palette.accent)
                }
            },
            dismissButton = { TextButton(onClick = { showTraktLogoutDialog = false }) { Text("Cancel") } },
            title = { Text("Unlink Trakt?") },
            text = { Text("Plavio stops syncing with Trakt. Your data stays on both sides.") },
            containerColor = Color(0xFF14141F),
        )
    }
}

/**
 * Resets the dialog state and starts a new attempt. The PKCE pair is stored and the dialog shown
 * before the browser opens, so when the user comes back the dialog is already up and holds the
 * verifier that the authorize URL was built from.
 */
private fun startTraktLogin(
    traktManager: TraktManager, context: android.content.Context,
    onClearError: () -> Unit, onClearCode: () -> Unit, onClearBusy: () -> Unit,
    onShowDialog: () -> Unit, onSetPkce: (TraktApi.Pkce) -> Unit,
) {
    // Dismissing the dialog does not reset busy, so it is cleared here; otherwise a dialog
    // reopened during a still-running exchange would show its field and Submit disabled.
    onClearError(); onClearCode(); onClearBusy()
    val pkce = traktManager.newPkce()
    onSetPkce(pkce)
    onShowDialog()
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(traktManager.authorizeUrl(pkce))))
}

/**
 * Same structure as the Trakt section, except that submit hands the raw pasted text to the manager
 * for checking and the exchange returns a three-way outcome instead of a boolean.
 */
@Composable
internal fun SimklFoldContent(settings: SettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalPalette.current
    val simklManager = remember { SimklManager(settings) }
    var simklLoginTick by remember { mutableIntStateOf(0) }
    var showSimklDialog by remember { mutableStateOf(false) }
    var simklPkce by remember { mutableStateOf<SimklApi.Pkce?>(null) }
    var simklCode by remember { mutableStateOf("") }
    var simklError by remember { mutableStateOf<String?>(null) }
    var simklBusy by remember { mutableStateOf(false) }
    var showSimklLogoutDialog by remember { mutableStateOf(false) }
    val simklLoggedIn = remember(simklLoginTick) { simklManager.isLoggedIn() }
    val simklUsername = remember(simklLoginTick) { simklManager.getUsername() }

    Text(
        if (simklLoggedIn) "Linked as ${simklUsername ?: "Simkl user"}. Your library — Watching, Plan to Watch, On Hold, " +
            "Completed, Dropped — and watched marks sync with Simkl."
        else "Keep your library in five statuses — Watching, Plan to Watch, On Hold, Completed, Dropped — " +
            "synced with Simkl.",
        color = textSecondary, style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    if (simklLoggedIn) {
        OutlinedButton(onClick = { showSimklLogoutDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Unlink Simkl")
        }
    } else {
        Button(
            onClick = { startSimklLogin(simklManager, context, { simklError = null }, { simklCode = "" }, { simklBusy = false }, { showSimklDialog = true }, { simklPkce = it }) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = palette.accent),
        ) { Text("Link Simkl") }
    }

    if (showSimklDialog) {
        SimklCodeDialog(
            code = simklCode, onCodeChange = { simklCode = it },
            error = simklError, busy = simklBusy,
            onReopen = {
                simklPkce?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(simklManager.authorizeUrl(it)))) }
            },
            onSubmit = {
                val pkce = simklPkce ?: return@SimklCodeDialog
                when (val paste = simklManager.codeFromPaste(simklCode, pkce.state)) {
                    is SimklManager.PastedCode.Code -> {
                        // Reached only on the Code result of codeFromPaste, which is given both
                        // the raw paste and this attempt's state value; the parsed value is read
                        // into a local before the coroutine starts.
                        val codeValue = paste.value
                        simklBusy = true
                        simklError = null
                        scope.launch {
                            val outcome = withContext(Dispatchers.IO) { simklManager.loginWithCode(codeValue, pkce.verifier) }
                            // Busy is cleared before branching, so the dialog becomes editable
                            // again for every outcome, errors included.
                            simklBusy = false
                            when (outcome) {
                                SimklManager.LoginOutcome.Ok -> {
                                    simklLoginTick++
                                    showSimklDialog = false
                                    simklPkce = null
                                    simklCode = ""
                                }
                                is SimklManager.LoginOutcome.SimklError -> simklError = outcome.message
                                // Error outcomes leave the dialog open with its PKCE pair kept, so
                                // the user can retry the same attempt; a Simkl error shows the
                                // manager's own message text.
                                SimklManager.LoginOutcome.NetworkError -> simklError = "Couldn't reach Simkl. Check your connection and try again."
                            }
                        }
                    }
                    // No network call is made here. Because Reopen reuses the current pair,
                    // getting a new one means dismissing the dialog and starting the link again.
                    SimklManager.PastedCode.StateMismatch -> simklError = "That code belongs to a different linking attempt. Please start again."
                    // The empty check happens inside codeFromPaste, unlike the Trakt section,
                    // which trims and checks the text itself.
                    SimklManager.PastedCode.Empty -> simklError = "Paste the code shown on the Simkl page."
                }
            },
            onDismiss = { showSimklDialog = false; simklPkce = null; simklCode = ""; simklError = null },
        )
    }

    // Confirm logs out, bumps the tick so the row returns to the Link button, and closes; Cancel
    // or an outside tap only closes.
    if (showSimklLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showSimklLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = { simklManager.logout(); simklLoginTick++; showSimklLogoutDialog = false }) {
                    Text("Unlink", color = palette.accent)
                }
            },
            dismissButton = { TextButton(onClick = { showSimklLogoutDialog = false }) { Text("Cancel") } },
            title = { Text("Unlink Simkl?") },
            text = { Text("Plavio stops syncing with Simkl. Your data stays on both sides.") },
            containerColor = Color(0xFF14141F),
        )
    }
}

/**
 * Does the same as startTraktLogin in the same order, using the Simkl manager and its PKCE type.
 */
private fun startSimklLogin(
    simklManager: SimklManager, context: android.content.Context,
    onClearError: () -> Unit, onClearCode: () -> Unit, onClearBusy: () -> Unit,
    onShowDialog: () -> Unit, onSetPkce: (SimklApi.Pkce) -> Unit,
) {
    onClearError(); onClearCode(); onClearBusy()
    val pkce = simklManager.newPkce()
    onSetPkce(pkce)
    onShowDialog()
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(simklManager.authorizeUrl(pkce))))
}

/**
 * Keeps no state of its own: draws the passed-in code, error and busy flag and forwards clicks,
 * while every rule about what Submit does lives in the caller's onSubmit.
 */
@Composable
internal fun SimklCodeDialog(
    code: String, onCodeChange: (String) -> Unit, error: String?, busy: Boolean,
    onReopen: () -> Unit, onSubmit: () -> Unit, onDismiss: () -> Unit,
) {
    // Only Submit is disabled while busy; Reopen and Cancel stay enabled, so the dialog can still
    // be closed during an exchange.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onSubmit, enabled = !busy) { Text("Submit", color = LocalPalette.current.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { Row { TextButton(onClick = onReopen) { Text("Reopen browser") }; TextButton(onClick = onDismiss) { Text("Cancel") } } },
        title = { Text("Link Simkl") },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Approve Plavio in the browser, then paste the code shown on the page below.", color = textSecondary, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = code, onValueChange = onCodeChange, modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, label = { Text("Pin") }, colors = TextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, focusedLabelColor = LocalPalette.current.accent, unfocusedLabelColor = textSecondary, focusedIndicatorColor = LocalPalette.current.accent, unfocusedIndicatorColor = textSecondary))
                // The error line appears under the field only when the caller has set one; callers
                // clear it when an exchange starts or the dialog is dismissed.
                if (error != null) { Spacer(Modifier.height(8.dp)); Text(error, color = Color(0xFFF87171), textAlign = TextAlign.Center) }
                if (busy) { Spacer(Modifier.height(12.dp)); Text("Linking…", color = textSecondary) }
            }
        },
        containerColor = Color(0xFF14141F),
    )
}

/**
 * Same layout and behavior as SimklCodeDialog; only the title and the field label differ.
 */
@Composable
internal fun TraktCodeDialog(
    code: String, onCodeChange: (String) -> Unit, error: String?, busy: Boolean,
    onReopen: () -> Unit, onSubmit: () -> Unit, onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onSubmit, enabled = !busy) { Text("Submit", color = LocalPalette.current.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { Row { TextButton(onClick = onReopen) { Text("Reopen browser") }; TextButton(onClick = onDismiss) { Text("Cancel") } } },
        title = { Text("Link Trakt") },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Approve Plavio in the browser, then paste the code shown on the page below.", color = textSecondary, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = code, onValueChange = onCodeChange, modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, label = { Text("Code") }, colors = TextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, focusedLabelColor = LocalPalette.current.accent, unfocusedLabelColor = textSecondary, focusedIndicatorColor = LocalPalette.current.accent, unfocusedIndicatorColor = textSecondary))
                if (error != null) { Spacer(Modifier.height(8.dp)); Text(error, color = Color(0xFFF87171), textAlign = TextAlign.Center) }
                if (busy) { Spacer(Modifier.height(12.dp)); Text("Linking…", color = textSecondary) }
            }
        },
        containerColor = Color(0xFF14141F),
    )
}
