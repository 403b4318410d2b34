package com.zenmelix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.StreamItem
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.Subtitle
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.data.download.DownloadService
import com.zenmelix.app.ui.theme.TextPrimary
import com.zenmelix.app.ui.theme.TextSecondary
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * A "Download?" confirmation step. The user is told upfront how big the file
 * is and, on a large file, warned to make sure they have space and a stable
 * connection.
 *
 * Behaviour adapts to the source type:
 *  - Direct video file: the size is probed and shown.
 *  - HLS stream: no size is shown. It is downloaded in segments and saved as
 *    a single MP4 file.
 *  - DASH stream: same as HLS — no size, saved as a single MP4 file.
 *
 * The confirm button is only enabled when [DownloadManager.storagePreflight]
 * passes (or [DownloadManager.hasStorageReserve] for HLS/DASH).
 */
@Composable
fun DownloadConfirmDialog(
    stream: StreamItem,
    title: String,
    posterUrl: String? = null,
    onDismiss: () -> Unit,
    onStarted: () -> Unit = {},
    // Media type and IMDb id, passed through to DownloadManager for subtitle lookup.
    type: String? = null,
    imdbId: String? = null,
    // Subtitle tracks bundled with the stream, passed through to startDownload.
    bundledSubtitles: List<Subtitle> = emptyList(),
    // Repository for on-demand subtitle search; when null, no search is
    // passed to the download.
    repository: StreamRepository? = null
) {
    val ctx = LocalContext.current
    // Remembered without a key, so the manager obtained on first composition is reused even if the
    // context changes.
    val manager = remember { DownloadManager.get(ctx) }
    val scope = rememberCoroutineScope()

    // Probed file size in bytes (null = unknown / not yet probed).
    var sizeBytes by remember { mutableStateOf<Long?>(null) }
    // True when a COMPLETED download already exists for this URL.
    var alreadyDownloaded by remember { mutableStateOf(false) }
    // Starts true so the confirm button stays disabled until the existing-download check and the
    // size probe have both finished.
    var probing by remember { mutableStateOf(true) }
    var requestError by remember { mutableStateOf<String?>(null) }

    val isDash = manager.isDashDownloadUrl(stream.url)
    val isHls = manager.isHlsDownloadUrl(stream.url)

    // Look up an existing download and probe the file size once per URL.
    // Segmented streams (HLS/DASH) are not probed.
    LaunchedEffect(stream.url) {
        // Only the exact status string "COMPLETED" counts as downloaded. A missing record or any
        // other status leaves the confirm button enabled.
        alreadyDownloaded = manager.getByUrl(stream.url)?.status == "COMPLETED"
        if (!isDash && !isHls) {
            sizeBytes = manager.probeSize(stream.url, stream.headers)
        }
        probing = false
    }

    // Recomputed on every recomposition, including while probing and for HLS/DASH, where sizeBytes
    // stays null. For direct files, what storagePreflight returns for a null size decides whether
    // confirm is enabled.
    val enoughStorage = manager.storagePreflight(sizeBytes)
    // Files above 500 MB get a "large file" warning.
    val isLarge = (sizeBytes ?: -1L) > 524_288_000L

    // Blank strings fall through as well as nulls. The chosen value is also the title passed to
    // startDownload.
    val displayTitle = stream.title?.takeIf { it.isNotBlank() }
        ?: stream.name?.takeIf { it.isNotBlank() }
        ?: title

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Download?") },
        text = {
            Column {
                Text(displayTitle, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // Branch order matters: a segmented stream shows its HLS/DASH note even when a
                // completed copy exists, and the confirm button is still disabled by
                // alreadyDownloaded.
                when {
                    probing -> Row {
                        OrbitDots(modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Checking file size…", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    isDash -> Text(
                        "This is a DASH stream. It will be downloaded in segments and " +
                            "saved as a single MP4 file, so the size can't be checked " +
                            "beforehand. Live or DRM-protected DASH can't be saved — the " +
                            "download will say so if this is one.",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    isHls -> Text(
                        "This is an HLS stream. It will be downloaded in segments and " +
                            "saved as a single MP4 file, so the size can't be checked beforehand.",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    alreadyDownloaded -> Text(
                        "This file is already downloaded.",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> {
                        // A probed size of zero or less is treated the same as null and shown as
                        // "Unknown size".
                        val sizeLabel = sizeBytes?.takeIf { it > 0 }?.let { manager.formatBytes(it) }
                            ?: "Unknown size"
                        Text(
                            "Size: $sizeLabel",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The storage warning needs a known positive size, so an unknown size
                        // never shows it, even when the button is disabled.
                        if ((sizeBytes ?: -1L) > 0 && !enoughStorage) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Not enough free storage for this file plus a safety reserve.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (isLarge) {
                            Spacer(Modifier.height(8.dp))
                            // isLarge is true only when sizeBytes is non-null and above the
                            // threshold, so this !! cannot throw.
                            Text(
                                "⚠️ This file is large (${manager.formatBytes(sizeBytes!!)}). " +
                                    "Make sure you have enough storage and a stable connection.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // Show why the confirm button is disabled for HLS/DASH on low storage.
                if ((isHls || isDash) && !manager.hasStorageReserve()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Not enough free storage — downloads keep a safety reserve free. " +
                            "Free up space and try again.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                requestError?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !probing &&
                    !alreadyDownloaded &&
                    if (isHls || isDash) manager.hasStorageReserve() else enoughStorage,
                onClick = {
                    if (alreadyDownloaded) { onDismiss(); return@TextButton }
                    // NonCancellable so the download still gets set up if the
                    // dialog leaves composition meanwhile.
                    scope.launch(NonCancellable) {
                        try {
                            // Adapts the repository into a plain function, so the download gets a
                            // subtitle search only when a repository was supplied and null
                            // otherwise.
                            val subtitleSearch: (suspend (String, String) -> List<Subtitle>)? =
                                repository?.let { repo -> { t, id -> repo.searchSubtitles(t, id) } }
                            manager.startDownload(
                                url = stream.url,
                                title = displayTitle,
                                headers = stream.headers,
                                posterUrl = posterUrl,
                                type = type,
                                imdbId = imdbId,
                                bundledSubtitles = bundledSubtitles,
                                subtitleSearch = subtitleSearch
                            )
                            // Reached only if startDownload returns without throwing. A failure
                            // leaves the service unstarted and the dialog open.
                            DownloadService.start(ctx)
                            // onStarted runs before onDismiss, so callers see the start while the
                            // dialog is still in composition.
                            onStarted()
                            onDismiss()
                        } catch (e: Exception) {
                            // Falls back to a fixed message when the exception has none. If the
                            // dialog has already left composition, this state is no longer shown.
                            requestError = e.message ?: "Could not start this download."
                        }
                    }
                }
            ) { Text("Yes, download") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
