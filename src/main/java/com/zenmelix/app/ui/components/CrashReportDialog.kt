package com.zenmelix.app.ui.components

import android.content.Intent
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.textSecondary

/**
 * Shown on the launch after a crash with the report the crash catcher saved. "Share" hands the
 * report to any app that takes plain text (mail, chat) and then dismisses; "Close" only dismisses.
 * Either way [onDismiss] runs, which is where the caller deletes the saved report.
 */
@Composable
fun CrashReportDialog(crashContent: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("The app closed unexpectedly") },
        text = {
            Column {
                Text(
                    "Sharing this report helps fix the problem. It holds only the error and device details.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    Text(crashContent, fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = textSecondary)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "ZenmeLix crash report")
                    putExtra(Intent.EXTRA_TEXT, crashContent)
                }
                // No app to share with is not worth a second crash.
                runCatching {
                    context.startActivity(
                        Intent.createChooser(send, "Share crash report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                onDismiss()
            }) { Text("Share", color = LocalPalette.current.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
