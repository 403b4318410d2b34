/*
 * Builds the About screen as one scrolling list over a glow background: a header with a back
 * button, an info card, an updater card, a support card and a legal card. Navigation goes up to
 * the caller, since onBack and onGoToLicenses are passed straight through, while the privacy and
 * terms rows start view intents themselves. Every row in the support and legal cards is drawn by
 * LegalRow, which gets its icon, label, click action and palette from the card that uses it. Each
 * card reads the context and palette once from composition locals and passes them down.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.DebugLog
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.AppPalette
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary
import com.zenmelix.app.ui.tv.tvFocusRing

/**
 * Full-screen About. Hosts the updater, support and legal sections.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit = {},
    onGoToLicenses: () -> Unit = {},
) {

    // GlowBackground wraps the whole list, so the glow sits behind every item as it scrolls.
    GlowBackground {
        // The 24dp bottom padding keeps the last card off the screen edge when the list is
        // scrolled to the end.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Every item has a fixed string key, so the lazy list keeps each item's identity across
        // recompositions.
        item("header") {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only calls onBack; with the default empty lambda, tapping it does nothing.
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                }
                Spacer(Modifier.width(4.dp))
                Text("About", style = MaterialTheme.typography.headlineMedium, color = textPrimary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
        }
        item("aboutCard") {
            // All cards use 16dp horizontal padding, so they share one left edge. Each card also
            // has 5dp vertical padding, which leaves 10dp between neighbouring cards.
            GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text("ZenmeLix", style = MaterialTheme.typography.bodyLarge, color = textPrimary)
                    Text("Offline IPTV player", style = MaterialTheme.typography.labelSmall, color = textSecondary)
                }
            }
        }
        // UpdaterCard gets no arguments here, so any state it has is kept inside it.
        item("updater") { UpdaterCard() }
        item("support") { SupportRows() }
        item("legal") { LegalRows(onGoToLicenses = onGoToLicenses) }
    }
    }
}

@Composable
private fun SupportRows() {
    // The context is captured during composition so the click lambda can still pass it to
    // DebugLog.share later.
    val context = LocalContext.current
    val palette = LocalPalette.current
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
        Column(Modifier.fillMaxWidth()) {
            // The support row reuses LegalRow, so it looks the same as the legal rows below it.
            LegalRow(Icons.Filled.BugReport, "Share debug log", { DebugLog.share(context) }, palette)
        }
    }
}

@Composable
private fun LegalRows(onGoToLicenses: () -> Unit = {}) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
        Column(Modifier.fillMaxWidth()) {
            LegalRow(Icons.Filled.Description, "Open source licenses", onGoToLicenses, palette)
            LegalRow(Icons.Filled.PrivacyTip, "Privacy Policy", {
                // runCatching catches the exception thrown when no activity can handle the view
                // intent, so the tap does nothing instead of crashing.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacy.html"))) }
            }, palette)
            LegalRow(Icons.Filled.Gavel, "Terms of Service", {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/terms.html"))) }
            }, palette)
        }
    }
}

@Composable
private fun LegalRow(icon: ImageVector, label: String, onClick: () -> Unit, palette: AppPalette) {
    Row(
        (Modifier.fillMaxWidth().clickable(onClick = onClick)).tvFocusRing(shape = RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, because the label next to it already carries
        // the meaning for accessibility.
        Icon(icon, null, tint = palette.accent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the label all the remaining width, which pushes the chevron to the
        // row's right end.
        Text(label, style = MaterialTheme.typography.bodyLarge, color = textPrimary, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, tint = textSecondary, modifier = Modifier.size(20.dp))
    }
}
