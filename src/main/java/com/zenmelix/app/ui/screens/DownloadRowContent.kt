/*
 * Draws one download as a row with a poster thumbnail, the title, a one-line status and icon
 * buttons. It is a class implementing a composable function type that takes a BoxScope. Two checks
 * drive both the status text and which buttons appear: whether the file is missing, and whether
 * the manager treats the item's URL as a DASH download. Delete does not call the manager. It only
 * writes the item into the shared confirmDelete state.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.db.DownloadItem
import com.zenmelix.app.data.download.DownloadManager
import com.zenmelix.app.ui.components.GlassIconButton
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

import java.io.File

private class DownloadRowContent(
    private val item: DownloadItem,
    private val fileMissing: Boolean,
    private val manager: DownloadManager,
    private val onPlayFile: (String, String) -> Unit,
    private val confirmDelete: MutableState<DownloadItem?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DownloadPosterThumb(
                item = item,
                modifier = Modifier.size(width = 46.dp, height = 68.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left over after the thumbnail, spacer and
            // buttons, which keeps the buttons pinned to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // The first matching branch wins, so a missing file takes precedence over the DASH
                // check, and a missing DASH download shows only the missing-file message.
                val meta = when {
                    fileMissing -> "File missing \u2014 it may have been deleted outside the app"
                    manager.isDashDownloadUrl(item.url) ->
                        "Manifest only \u2014 not a complete offline download"
                    else -> {
                        // A totalBytes of zero or less counts as unknown, and the length of the
                        // file on disk is used instead. File.length returns 0 for a file that does
                        // not exist, so totalBytes 0 with no file shows 0 bytes.
                        val size = item.totalBytes.takeIf { it > 0 } ?: File(item.filePath).length()
                        // The quality is searched for in the title first, and in the file name
                        // only if the title has no match. The matched text is shown in lowercase.
                        val quality = DOWNLOAD_QUALITY_REGEX.find(item.title)?.value
                            ?: DOWNLOAD_QUALITY_REGEX.find(item.fileName)?.value
                        // Size, optional quality and Ready are joined with middle dots. Without a
                        // quality the middle part is dropped.
                        if (quality != null) "${manager.formatBytes(size)} \u00b7 ${quality.lowercase()} \u00b7 Ready"
                        else "${manager.formatBytes(size)} \u00b7 Ready"
                    }
                }
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (fileMissing || manager.isDashDownloadUrl(item.url)) {
                        MaterialTheme.colorScheme.error
                    } else {
                        textSecondary
                    },
                )
            }
            // Play is offered only for a file that is present and not DASH. It passes the file
            // path and the title to the caller's handler.
            if (!fileMissing && !manager.isDashDownloadUrl(item.url)) {
                GlassIconButton(
                    icon = Icons.Filled.PlayArrow,
                    contentDescription = "Play",
                    onClick = { onPlayFile(item.filePath, item.title) },
                    tint = textPrimary,
                )
            }
            // Delete is shown in every state, and removes nothing here.
            GlassIconButton(
                icon = Icons.Filled.Delete,
                contentDescription = "Delete",
                onClick = { confirmDelete.value = item },
                tint = textSecondary,
            )
        }
    }
}
