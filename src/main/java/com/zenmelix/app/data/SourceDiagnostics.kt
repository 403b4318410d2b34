/*
 * Keeps a rolling, observable log of per-provider load outcomes and renders it as text. record and
 * clear replace the whole list under the object's lock, entries exposes it read-only, and export
 * formats the current snapshot line by line.
 */
package com.zenmelix.app.data

import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SourceDiagnostics {
    data class Entry(
        val provider: String,
        val outcome: String,
        val durationMs: Long,
        val recordedAt: Long
    )

    private val allowed = setOf(
        "loading", "succeeded", "timed_out", "authentication_needed",
        "no_results", "failed", "fallback_attempt", "fallback_exhausted", "startup_timeout",
        "rebuffer_timeout"
    )
    private val mutableEntries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = mutableEntries

    @Synchronized
    fun record(provider: String, outcome: String, durationMs: Long) {
        // Providers are stored only as a short hash so the export carries no source names.
        val digest = MessageDigest.getInstance("SHA-256").digest(provider.toByteArray())
        // Takes the first 6 digest bytes as two-digit hex, so each ID is source- plus 12
        // characters; the 0xff mask stops negative bytes sign-extending.
        val providerId = "source-${digest.take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }}"
        // Outcomes outside allowed become failed, durations clamp to 0..300000, and takeLast(80)
        // drops the oldest entry once an 81st arrives.
        mutableEntries.value = (mutableEntries.value + Entry(
            provider = providerId,
            outcome = outcome.takeIf { it in allowed } ?: "failed",
            durationMs = durationMs.coerceIn(0L, 5 * 60_000L),
            recordedAt = System.currentTimeMillis()
        )).takeLast(80)
    }

    @Synchronized fun clear() { mutableEntries.value = emptyList() }
    fun export(): String = buildString {
        appendLine("Plavio 0.14.12 (204) mobile source diagnostics")
        appendLine("Android API ${android.os.Build.VERSION.SDK_INT}; no URLs, tokens, titles or account IDs included.")
        entries.value.forEach { appendLine("${it.provider}: ${it.outcome}, ${it.durationMs}ms") }
    }
}
