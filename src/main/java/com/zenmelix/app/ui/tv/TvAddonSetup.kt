/*
 * Shows the TV addon setup screen. It starts a local pairing server on the TV's LAN IPv4 address,
 * then passes the server's pairing URL, code, any error and its recent events to the QR item.
 * Installed addons are listed below, each with a confirm-before-remove dialog. The server is built
 * once and started in a DisposableEffect, which fills the URL and code states. If there is no
 * address or startup fails, an error message is set instead. Removal runs in the screen's
 * coroutine scope through the repository, and the list refreshes from the repository's addons
 * flow.
 */
package com.zenmelix.app.ui.tv

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.InstalledAddon
import com.zenmelix.app.ui.components.GlowBackground
import com.zenmelix.app.ui.theme.localPalette
import com.zenmelix.app.ui.theme.textSecondary
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Returns the first non-loopback, site-local IPv4 address across all network interfaces, in
 * enumeration order. Returns null when no address matches or the lookup throws.
 */
fun getLanIpAddress(): String? = try {
    NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
        .filter { !it.isLoopbackAddress && it is Inet4Address && it.isSiteLocalAddress }
        .map { it.hostAddress }.firstOrNull()
} catch (e: Exception) {
    null
}

/**
 * Encodes text as a size-by-size QR matrix and copies it into a bitmap one pixel at a time, so the
 * default 512 means 262,144 setPixel calls. RGB_565 has no alpha channel, which a black-and-white
 * code doesn't need.
 */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        size,
        size
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) for (y in 0 until size) bmp.setPixel(
        x,
        y,
        if (matrix[x, y]) Color.BLACK else Color.WHITE
    )
    return bmp
}

@Composable
fun TvAddonSetupScreen(repository: StreamRepository, onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()

    // Recent events reported by the pairing server, newest first.
    val eventFeed = remember { MutableStateFlow<List<String>>(emptyList()) }
    val eventList by eventFeed.collectAsState()
    var pairUrl by remember { mutableStateOf<String?>(null) }
    var serverError by remember { mutableStateOf<String?>(null) }
    var pairCode by remember { mutableStateOf("") }

    // Built once and kept across recompositions. Without a LAN address no server exists, and the
    // error state is set instead.
    val server = remember {
        val ip = getLanIpAddress()
        if (ip == null) {
            serverError = "Couldn't find this TV on your Wi-Fi. Make sure it's connected."
            null
        } else {
            // Each event goes to the front of the feed. With [e5, e4, e3, e2, e1] showing, event
            // e6 yields [e6, e5, e4, e3, e2].
            TvPairServer(
                ip,
                repository,
                { event ->
                    // Newest first, trimmed to 5 lines.
                    eventFeed.update { (listOf(event) + it).take(5) }
                },
            )
        }
    }
    // Keyed on server, so start runs once for the remembered instance. When server is null nothing
    // starts and pairUrl stays null. The URL and code are read only after start returns, so a
    // throwing start leaves both unset.
    DisposableEffect(server) {
        if (server != null) try {
            server.start()
            pairUrl = server.pairUrl()
            pairCode = server.code
        } catch (e: Exception) {
            serverError = "Couldn't start the setup server: ${e.message}"
        }
        TvPairServerDisposable(server)
    }

    // Starts empty until the repository's flow emits its first list.
    val addons by repository.addons.collectAsState(initial = emptyList())
    // Addon awaiting removal confirmation.
    val confirmRemoveState = remember { mutableStateOf<InstalledAddon?>(null) }
    // Delegates to the same state object handed to every row's content, so the rows and the dialog
    // below share one value.
    var confirmRemove by confirmRemoveState

    GlowBackground {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(key = "header") { TvAddonSetupHeader(onBack) }
            item(key = "qr") {
                TvAddonSetupQr(pairUrl, serverError, pairCode, eventList)
            }
            item(key = "list-header") { TvAddonSetupListHeader(addons) }

            // Keyed by addon id so rows keep their identity when addons are added or removed.
            items(addons.size, key = { index -> addons[index].id }) { index ->
                TvAddonSetupItemContent(addons, confirmRemoveState)(this, index)
            }

            item(key = "hint") { TvAddonSetupHint() }
        }
    }

    // Shown whenever confirmRemove holds an addon. The confirm button clears it right after
    // launching removal, so the dialog closes without waiting for the repository.
    confirmRemove?.let { addon ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { removeInstalledAddon(repository, addon) }
                    confirmRemove = null
                }) { removeLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { cancelLabel() } },
            title = { dialogTitle() },
            text = { Text("Remove \"${addon.name}\" from this TV?", color = textSecondary) },
            containerColor = localPalette.current.panel,
        )
    }
}
