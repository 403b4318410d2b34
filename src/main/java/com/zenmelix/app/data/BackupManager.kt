package com.zenmelix.app.data

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reads and writes backup files at a document Uri the user picked. */
object BackupManager {
    /** The largest backup file read back. */
    const val MAX_FILE_BYTES = 10 * 1024 * 1024

    /** A dated default name for the save picker, e.g. "plavio-backup-2026-12-01-1530.plavio". */
    fun suggestedFileName(): String =
        "plavio-backup-${SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())}.plavio"

    /** Writes [data] as UTF-8, replacing what the file held. Throws on failure. */
    fun write(context: Context, uri: Uri, data: String) {
        val out = context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Couldn't open that file for writing.")
        out.use { it.write(data.toByteArray(Charsets.UTF_8)) }
    }

    /** Reads the file as UTF-8 text; a file over [MAX_FILE_BYTES] or unreadable throws. */
    fun read(context: Context, uri: Uri): String {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Couldn't open that file.")
        val out = ByteArrayOutputStream()
        input.use {
            val buf = ByteArray(8192)
            while (true) {
                val read = it.read(buf)
                if (read < 0) break
                if (out.size() + read > MAX_FILE_BYTES) throw IOException("That file is too large (maximum size is 10 MiB).")
                out.write(buf, 0, read)
            }
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /** Like [write], but returns the error message, or null on success. */
    fun writeToUri(context: Context, uri: Uri, data: String): String? = try {
        write(context, uri, data)
        null
    } catch (e: Exception) {
        e.message ?: "Couldn't save the backup file."
    }

    /** Like [read], but returns null when the file can't be read or is too large. */
    fun readFromUri(context: Context, uri: Uri): String? = runCatching { read(context, uri) }.getOrNull()
}
