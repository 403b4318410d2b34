/*
 * Shows six debrid-provider API-key settings as rows in one SettingsGroup, each opening an
 * ApiKeyDialog when edited. For each provider, a remembered boolean is recomputed from the
 * SettingsStore key only when that provider's counter changes, and it picks the row's description
 * text. Tapping a row's edit button sets that provider's show flag, so the matching ApiKeyDialog
 * is composed below the group. The dialog's save callbacks write to SettingsStore and then bump
 * the counter, and its dismiss callback clears the flag. Five dialogs also get a validator and a
 * callback that stores a key status; the realDebrid dialog gets neither.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.zenmelix.app.data.SettingsStore

/**
 * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list item
 * block. SettingsStore is read and written directly here, with no copy of the keys kept in Compose
 * state.
 */
@Composable
internal fun LazyItemScope.IntegrationsScreenItem(
    settings: SettingsStore,
) {
    // Each provider has a dialog flag and a version counter; the counter is bumped
    // after every save so the matching "connected" flag is recomputed.
    var showTorBoxDialog by remember {
        // Plain remember, not rememberSaveable, so an open dialog flag goes back to false if the
        // composition is recreated, for example after a configuration change.
        mutableStateOf(
            value = false,
        )
    }
    var torBoxVersion by remember {
        // Only changes to this number matter, never its value. mutableIntStateOf stores it without
        // boxing.
        mutableIntStateOf(
            value = 0,
        )
    }
    // Because this is keyed on the counter alone, a key written to settings elsewhere without
    // bumping torBoxVersion keeps showing the old connected state until the next bump.
    val isTorBoxConnected = remember(torBoxVersion) {
        // isNullOrBlank treats null, "" and "   " the same, so a key of three spaces gives false
        // and the row asks the user to configure the key.
        !settings.torboxApiKey.isNullOrBlank()
    }
    var showRealDebridDialog by remember {
        mutableStateOf(
            value = false,
        )
    }
    var realDebridVersion by remember {
        mutableIntStateOf(
            value = 0,
        )
    }
    // realDebridVersion is only bumped by the plain save callback, because the realDebrid dialog
    // receives no status callback.
    val isRealDebridConnected = remember(realDebridVersion) {
        !settings.realDebridApiKey.isNullOrBlank()
    }
    var showPremiumizeDialog by remember {
        mutableStateOf(
            value = false,
        )
    }
    var premiumizeVersion by remember {
        mutableIntStateOf(
            value = 0,
        )
    }
    val isPremiumizeConnected = remember(premiumizeVersion) {
        !settings.premiumizeApiKey.isNullOrBlank()
    }
    var showAllDebridDialog by remember {
        mutableStateOf(
            value = false,
        )
    }
    var allDebridVersion by remember {
        mutableIntStateOf(
            value = 0,
        )
    }
    val isAllDebridConnected = remember(allDebridVersion) {
        !settings.allDebridApiKey.isNullOrBlank()
    }
    var showDebridLinkDialog by remember {
        mutableStateOf(
            value = false,
        )
    }
    var debridLinkVersion by remember {
        mutableIntStateOf(
            value = 0,
        )
    }
    val isDebridLinkConnected = remember(debridLinkVersion) {
        !settings.debridLinkApiKey.isNullOrBlank()
    }
    var showOffcloudDialog by remember {
        mutableStateOf(
            value = false,
        )
    }
    var offcloudVersion by remember {
        mutableIntStateOf(
            value = 0,
        )
    }
    val isOffcloudConnected = remember(offcloudVersion) {
        !settings.offcloudApiKey.isNullOrBlank()
    }
    // The six row lambdas are passed in the same order as the six dialog blocks below. Each row
    // reads only its own provider's connected flag.
    SettingsGroup(
        {
            // The description swaps between two strings. With isTorBoxConnected true it reads "API
            // key configured", otherwise it asks the user to configure the key.
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "TorBox",
                description = if (isTorBoxConnected) {
                    "API key configured"
                } else {
                    "Configure your TorBox API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showTorBoxDialog = true
                        },
                    ) {
                        // The button shows only an icon, so contentDescription is the only text a
                        // screen reader gets for it.
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit TorBox settings",
                        )
                    }
                },
            )
        },
        {
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "Real-Debrid",
                description = if (isRealDebridConnected) {
                    "API key configured"
                } else {
                    "Configure your Real-Debrid API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showRealDebridDialog = true
                        },
                    ) {
                        // Same icon-only button as the first row. Only the show flag it sets and
                        // its accessibility text differ.
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Real-Debrid settings",
                        )
                    }
                },
            )
        },
        {
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "Premiumize",
                description = if (isPremiumizeConnected) {
                    "API key configured"
                } else {
                    "Configure your Premiumize API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showPremiumizeDialog = true
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Premiumize settings",
                        )
                    }
                },
            )
        },
        {
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "AllDebrid",
                description = if (isAllDebridConnected) {
                    "API key configured"
                } else {
                    "Configure your AllDebrid API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showAllDebridDialog = true
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit AllDebrid settings",
                        )
                    }
                },
            )
        },
        {
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "Debrid-Link",
                description = if (isDebridLinkConnected) {
                    "API key configured"
                } else {
                    "Configure your Debrid-Link API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showDebridLinkDialog = true
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Debrid-Link settings",
                        )
                    }
                },
            )
        },
        {
            SettingsRow(
                icon = Icons.Default.CloudQueue,
                title = "Offcloud",
                description = if (isOffcloudConnected) {
                    "API key configured"
                } else {
                    "Configure your Offcloud API key"
                },
                trailing = {
                    TextButton(
                        onClick = {
                            showOffcloudDialog = true
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Offcloud settings",
                        )
                    }
                },
            )
        },
    )
    // The dialog is composed only while the flag is true. Clearing the flag removes it on the next
    // recomposition, and any state kept inside it is dropped.
    if (showTorBoxDialog) {
        ApiKeyDialog(
            "TorBox API Key",
            "Get your API key at torbox.app/settings",
            "https://torbox.app",
            settings.torboxApiKey,
            true,
            {
                // The key is written before the counter bump, so when remember re-runs on the new
                // torBoxVersion it reads the updated key. This callback writes no status field.
                settings.torboxApiKey = it
                torBoxVersion++
            },
            {
                // Dismissing only hides the dialog. Stored settings and the counter are left as
                // they are.
                showTorBoxDialog = false
            },
            "Paste your TorBox API key and tap Save \u2014 the key is checked with TorBox as you save. To remove it, clear the field and save.",
            { key -> ApiKeyValidators.torBoxValidator(key) },
            { key, status ->
                settings.torboxApiKey = key
                // Key and status are both written before the bump, so the recomputed connected
                // flag and the stored status refer to the same key.
                settings.torboxKeyStatus = status
                torBoxVersion++
            },
        )
    }
    // This call passes false and only seven arguments. It leaves out the help text, validator and
    // key-status callback that the other five dialogs receive, and realDebridKeyStatus is never
    // written here.
    if (showRealDebridDialog) {
        ApiKeyDialog(
            "Real-Debrid API Key",
            "Get your API key at real-debrid.com/apitoken",
            "https://real-debrid.com",
            settings.realDebridApiKey,
            false,
            {
                // Saving an empty field stores the empty value. isRealDebridConnected then turns
                // false after the bump.
                settings.realDebridApiKey = it
                realDebridVersion++
            },
            {
                showRealDebridDialog = false
            },
        )
    }
    // Same wiring as the first dialog, but bound to the premiumize key, status and counter. A
    // wrong field name in one of the callbacks would update a different provider's row.
    if (showPremiumizeDialog) {
        ApiKeyDialog(
            "Premiumize API Key",
            "Get your API key at premiumize.me",
            "https://www.premiumize.me",
            settings.premiumizeApiKey,
            true,
            {
                settings.premiumizeApiKey = it
                premiumizeVersion++
            },
            {
                showPremiumizeDialog = false
            },
            "Paste your Premiumize API key and tap Save \u2014 the key is checked with Premiumize as you save. Premiumize is under testing. To remove it, clear the field and save.",
            { key -> ApiKeyValidators.premiumizeValidator(key) },
            { key, status ->
                settings.premiumizeApiKey = key
                // The status is written only through this callback. The plain save callback above
                // stores the key and leaves premiumizeKeyStatus unchanged.
                settings.premiumizeKeyStatus = status
                premiumizeVersion++
            },
        )
    }
    // Same arguments in the same order as the other validated dialogs. The boolean is true in
    // every call that also passes a validator.
    if (showAllDebridDialog) {
        ApiKeyDialog(
            "AllDebrid API Key",
            "Get your API key at alldebrid.com",
            "https://alldebrid.com",
            settings.allDebridApiKey,
            true,
            {
                settings.allDebridApiKey = it
                allDebridVersion++
            },
            {
                showAllDebridDialog = false
            },
            "Paste your AllDebrid API key and tap Save \u2014 the key is checked with AllDebrid as you save. AllDebrid is under testing. To remove it, clear the field and save.",
            { key -> ApiKeyValidators.allDebridValidator(key) },
            { key, status ->
                settings.allDebridApiKey = key
                // Stored next to allDebridApiKey before allDebridVersion is bumped, so the row and
                // the status change in the same recomposition.
                settings.allDebridKeyStatus = status
                allDebridVersion++
            },
        )
    }
    // Wired like the other validated dialogs, but bound to debridLinkApiKey, debridLinkKeyStatus
    // and debridLinkVersion.
    if (showDebridLinkDialog) {
        ApiKeyDialog(
            "Debrid-Link API Key",
            "Get your API key at debrid-link.com",
            "https://debrid-link.com",
            settings.debridLinkApiKey,
            true,
            {
                settings.debridLinkApiKey = it
                debridLinkVersion++
            },
            {
                showDebridLinkDialog = false
            },
            "Paste your Debrid-Link API token and tap Save \u2014 the token is checked with Debrid-Link as you save. Debrid-Link is under testing. To remove it, clear the field and save.",
            { key -> ApiKeyValidators.debridLinkValidator(key) },
            { key, status ->
                settings.debridLinkApiKey = key
                // Both writes land before debridLinkVersion++, so isDebridLinkConnected is
                // recomputed from the new token.
                settings.debridLinkKeyStatus = status
                debridLinkVersion++
            },
        )
    }
    // Last dialog block. Like the others, it is driven only by its own show flag, so more than one
    // dialog is composed only if more than one flag is true at once.
    if (showOffcloudDialog) {
        ApiKeyDialog(
            "Offcloud API Key",
            "Get your API key at offcloud.com",
            "https://offcloud.com",
            settings.offcloudApiKey,
            true,
            {
                settings.offcloudApiKey = it
                offcloudVersion++
            },
            {
                showOffcloudDialog = false
            },
            "Paste your Offcloud API key and tap Save \u2014 the key is checked with Offcloud as you save. Offcloud is under testing. To remove it, clear the field and save.",
            { key -> ApiKeyValidators.offcloudValidator(key) },
            { key, status ->
                settings.offcloudApiKey = key
                // offcloudKeyStatus is updated only by this callback, together with the key it
                // describes.
                settings.offcloudKeyStatus = status
                // Bumping the counter is what re-keys isOffcloudConnected. Without it, the
                // Offcloud row would keep its old description after a save.
                offcloudVersion++
            },
        )
    }
}
