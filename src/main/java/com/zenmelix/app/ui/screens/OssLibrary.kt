/*
 * Renders an open source licences list from a fixed, ordered list of library entries. A lazy
 * column shows a header row with a back button and title, then one glass card per entry with its
 * name and licence. Tapping a card sends the entry's URL to the system as a view intent, using the
 * context read from the composition. The data only flows from the constant list into the column.
 * The only outside input is onBack, which does nothing unless the caller passes a handler.
 */
package com.zenmelix.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmelix.app.ui.components.GlassCard
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

/**
 * The name also serves as the row's lazy-list key, so no two entries may share a name. No entry
 * may be named "header" either, because the title row already uses that key.
 */
private data class OssLibrary(val name: String, val license: String, val url: String)

/** The libraries the app ships with, in the order the licences screen lists them. */
private val ossLibraries = listOf(
    OssLibrary("Kotlin standard library", "Apache License 2.0", "https://github.com/JetBrains/kotlin"),
    OssLibrary("kotlinx.coroutines", "Apache License 2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
    OssLibrary("kotlinx.serialization", "Apache License 2.0", "https://github.com/Kotlin/kotlinx.serialization"),
    OssLibrary("Jetpack Compose (UI, Foundation, Material 3, Material Icons)", "Apache License 2.0", "https://developer.android.com/jetpack/compose"),
    OssLibrary("AndroidX Core, Activity, Lifecycle, Navigation", "Apache License 2.0", "https://developer.android.com/jetpack/androidx"),
    OssLibrary("AndroidX Room", "Apache License 2.0", "https://developer.android.com/jetpack/androidx/releases/room"),
    OssLibrary("AndroidX WorkManager", "Apache License 2.0", "https://developer.android.com/jetpack/androidx/releases/work"),
    OssLibrary("AndroidX Media3 (ExoPlayer)", "Apache License 2.0", "https://github.com/androidx/media"),
    OssLibrary("Coil", "Apache License 2.0", "https://github.com/coil-kt/coil"),
    OssLibrary("OkHttp", "Apache License 2.0", "https://github.com/square/okhttp"),
    OssLibrary("Okio", "Apache License 2.0", "https://github.com/square/okio"),
    OssLibrary("Gson", "Apache License 2.0", "https://github.com/google/gson"),
    OssLibrary("Guava", "Apache License 2.0", "https://github.com/google/guava"),
    OssLibrary("ZXing", "Apache License 2.0", "https://github.com/zxing/zxing"),
    OssLibrary("Ktor", "Apache License 2.0", "https://github.com/ktorio/ktor"),
    OssLibrary("NanoHTTPD", "BSD 3-Clause License", "https://github.com/NanoHttpd/nanohttpd"),
    OssLibrary("Sentry Android SDK", "MIT License", "https://github.com/getsentry/sentry-java"),
    OssLibrary("NewPipe Extractor", "GNU General Public License v3.0", "https://github.com/TeamNewPipe/NewPipeExtractor"),
)

/**
 * Open source licences: one row per library with its licence; a tap opens the project's page.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit = {}) {
    // Read once during composition and captured by every card's click lambda below.
    val context = LocalContext.current
    GlowBackground {
        // The 24dp bottom padding keeps the last card off the bottom edge of the scrolled list.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The header is a keyed item rather than a fixed bar, so it scrolls away with the
            // list. Its string key shares one key space with the library names.
            item("header") {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With the default onBack, this button does nothing.
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                    // Puts a 4dp gap between the back icon and the title text.
                    Spacer(Modifier.width(4.dp))
                    Text("Open source licenses", style = MaterialTheme.typography.headlineMedium, color = textPrimary, fontWeight = FontWeight.Bold)
                }
            }
            // Keys come from lib.name, and Compose rejects duplicate keys in one lazy list, so
            // adding an entry with a repeated name would fail at runtime.
            items(ossLibraries, key = { it.name }) { lib ->
                GlassCard(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
                    onClick = {
                        // No browser: the tap does nothing rather than crash.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lib.url))) }
                    },
                ) {
                    // The card's outer vertical padding is 5dp, so neighbouring cards sit 5 + 5 =
                    // 10dp apart. This inner padding spaces the text within each card.
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                        // The name uses the larger primary style and the licence uses the smaller
                        // secondary style, so the name reads first.
                        Text(lib.name, style = MaterialTheme.typography.bodyLarge, color = textPrimary)
                        Text(lib.license, style = MaterialTheme.typography.labelSmall, color = textSecondary)
                    }
                }
            }
        }
    }
}
