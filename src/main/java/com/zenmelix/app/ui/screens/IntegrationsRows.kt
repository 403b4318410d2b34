package com.zenmelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.KeyValidation
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

// Rows and cards of the Integrations screen (IntegrationsScreen.kt, IntegrationsScreenItem.kt and
// the per-service items), laid out like the shared settings rows in SettingsRows.kt.

/** A page or section title; with [onBack] a back arrow leads it. */
@Composable
internal fun SettingsSectionHeader(title: String, subtitle: String? = null, onBack: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = if (onBack != null) 4.dp else 20.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
            }
            Spacer(Modifier.width(4.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                title, color = textPrimary, fontWeight = FontWeight.Bold,
                style = if (onBack != null) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium,
            )
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A row with an icon, title, subtitle and a [trailing] slot; tappable when [onClick] is set. */
@Composable
internal fun SettingsStaticRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    trailing: @Composable () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IntegrationRowIcon(icon)
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

/** [SettingsStaticRow] under the name the six-provider debrid list uses. */
@Composable
internal fun SettingsRow(icon: ImageVector, title: String, description: String?, trailing: @Composable () -> Unit = {}) =
    SettingsStaticRow(icon = icon, title = title, subtitle = description, trailing = trailing)

@Composable
private fun IntegrationRowIcon(icon: ImageVector) {
    val accent = LocalPalette.current.accent
    Box(
        Modifier.size(40.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
    }
}

/**
 * A service key card ([DebridCardContent] in a glass box): [validator] answers with a
 * [KeyValidation] verdict, which is stored with the key through [statusStore] and read back by
 * [statusRead]. A blank save or Remove hands null to [onKeyChange].
 */
@Composable
internal fun DebridCard(
    logo: String,
    description: String,
    signupUrl: String,
    signupHint: String,
    key: () -> String?,
    onKeyChange: (String?) -> Unit,
    validator: suspend (String) -> String?,
    statusStore: (String, String) -> Unit,
    statusRead: () -> String?,
    enabled: Boolean = true,
    tagLabel: String? = null,
) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val cardScope = rememberCoroutineScope()
    val tickState = remember { mutableIntStateOf(0) }
    val configured = remember(tickState.intValue) { !key().isNullOrBlank() }
    val keyInputState = remember { mutableStateOf(key().orEmpty()) }
    val showKeyState = remember { mutableStateOf(false) }
    val checkingState = remember { mutableStateOf(false) }
    val flashState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The card itself only knows pass/fail; the verdict from the last check is kept so the stored
    // status can tell a wrong key from a service that couldn't be reached.
    var lastVerdict by remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxWidth().liquidGlass(RoundedCornerShape(20.dp))) {
        DebridCardContent(
            title = logo, tagLabel = tagLabel, description = description,
            keyLinkText = signupHint, keyLinkUrl = signupUrl,
            enabled = enabled, configured = configured, savedStatus = statusRead,
            palette = palette, context = context, cardScope = cardScope,
            keyInputState = keyInputState, showKeyState = showKeyState, checkingState = checkingState,
            flashState = flashState, tickState = tickState,
            onSaveKey = onKeyChange,
            onSaveValidated = { k, passFail -> statusStore(k, lastVerdict ?: passFail) },
            validateKey = { k ->
                val verdict = runCatching { validator(k) }.getOrNull() ?: KeyValidation.UNREACHABLE
                lastVerdict = verdict
                when (verdict) {
                    KeyValidation.WORKING -> null
                    KeyValidation.REJECTED -> "$logo didn't accept this key."
                    else -> "Couldn't reach $logo to check the key — saved anyway."
                }
            },
        )
    }
}

/** The key checks behind the six-provider debrid list; each answers with a [KeyValidation] verdict. */
internal object ApiKeyValidators {
    suspend fun torBoxValidator(key: String): String = KeyValidation.torbox(key)
    suspend fun premiumizeValidator(key: String): String = KeyValidation.premiumize(key)
    suspend fun allDebridValidator(key: String): String = KeyValidation.allDebrid(key)
    suspend fun debridLinkValidator(key: String): String = KeyValidation.debridLink(key)
    suspend fun offcloudValidator(key: String): String = KeyValidation.offcloud(key)
}
