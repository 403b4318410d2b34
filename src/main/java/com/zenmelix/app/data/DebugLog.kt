/*
 * Builds a plain-text diagnostics report and hands it to the system share sheet. build() stacks
 * device facts, the SourceDiagnostics export and this process's logcat tail. readOwnLogcat runs
 * logcat as a child process and passes its output through redact. share() writes the report to the
 * cache directory and offers it through a FileProvider URI.
 */
package com.zenmelix.app.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import kotlin.text.Regex

/** Assembles a shareable diagnostics file: source health + this app's recent logcat. */
object DebugLog {

    fun build(): String = buildString {
        appendLine("Plavio debug log")
        appendLine("App: 0.14.12 (204)")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine()
        appendLine(SourceDiagnostics.export())
        appendLine()
        appendLine("--- Logcat (this app, latest 300 lines, redacted) ---")
        appendLine(readOwnLogcat())
    }

    /**
     * Any failure, including exec being refused, becomes a one-line placeholder naming the
     * exception class, so build() still completes.
     */
    private fun readOwnLogcat(): String = try {
        val proc = Runtime.getRuntime()
            .exec(arrayOf("logcat", "-d", "-t", "300", "--pid", android.os.Process.myPid().toString()))
        val out = try {
            // Reading to end of stream before waitFor keeps the child from stalling on a full
            // pipe; destroy in finally ends it even when reading throws.
            proc.inputStream.bufferedReader().use { it.readText() }.also { proc.waitFor() }
        } finally {
            proc.destroy()
        }
        redact(out).ifBlank { "(no log lines captured)" }
    } catch (t: Throwable) {
        "(logcat unavailable: ${t.javaClass.simpleName})"
    }

    private val urlPattern = Regex("""https?://\S+""")
    /**
     * URLs are replaced first, so this only hits pairs outside them; e.g. "api_key=abc&x=1"
     * becomes "api_key=<hidden>&x=1", keeping the name and hiding the value up to whitespace or
     * '&'.
     */
    private val secretPattern =
        Regex("""(?i)(key|token|secret|password|auth)=([^\s&]+)""")

    /** Replaces URLs and secret-shaped key=value pairs before the log is shared. */
    private fun redact(text: String): String = text
        .replace(urlPattern, "<url>")
        .replace(secretPattern) { "${it.groupValues[1]}=<hidden>" }

    /** Write the log and open a share sheet. */
    fun share(context: Context) {
        try {
            val dir = File(context.cacheDir, "debug").apply { mkdirs() }
            // A fixed name means each share overwrites the previous report.
            val file = File(dir, "plavio-debug-log.txt")
            file.writeText(build())
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Plavio debug log")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, "Share debug log"))
        } catch (t: Throwable) {
            // Sharing is best-effort; failures are ignored.
        }
    }
}
