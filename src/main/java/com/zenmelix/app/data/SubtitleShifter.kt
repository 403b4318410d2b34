package com.zenmelix.app.data

import java.io.File

// Helpers pure per il ritardo dei sottotitoli: scrivono (in cache, idempotente) una copia
// dei file con i timestamp spostati. Niente Context qui.

private const val SHIFT_CACHE_DIR = "plavio_subs_shifted"

// SRT: 00:00:01,000 --> 00:00:02,500
private val SRT_TS = Regex("(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{3})")
// VTT: 00:00:01.000 oppure 00:01.000
private val VTT_TS = Regex("(?:(\\d{2,}):)?(\\d{2}):(\\d{2})\\.(\\d{3})")

/**
 * Ritorna la lista dei sottotitoli con i file spostati di [offsetMs] (positivo = ritarda).
 * In cache, idempotente. Se offset 0 o nulla da spostare, ritorna la lista invariata (no-op).
 */
fun shiftSubtitles(resolved: List<ResolvedSubtitle>, offsetMs: Long, cacheDir: File): List<ResolvedSubtitle> {
    if (offsetMs == 0L || resolved.isEmpty()) return resolved
    val dir = File(cacheDir, SHIFT_CACHE_DIR).apply { mkdirs() }
    return resolved.map { sub ->
        try {
            val out = shiftedFile(sub.file, offsetMs, dir)
            sub.copy(file = out)
        } catch (e: Exception) {
            // A failing file keeps its original, so the other tracks are still shifted.
            sub // su errore, lascia il file originale
        }
    }
}

/** Etichetta leggibile del ritardo: es. "+500 ms", "+2 s". */
fun formatOffsetMs(offsetMs: Long): String = when {
    offsetMs == 0L -> "0 ms"
    // Negative values keep their own minus sign, e.g. -2000 gives "-2 s".
    offsetMs % 1000 == 0L -> "${if (offsetMs > 0) "+" else ""}${offsetMs / 1000} s"
    else -> "${if (offsetMs > 0) "+" else ""}$offsetMs ms"
}

// --- interno ---

private fun shiftedFile(src: File, offsetMs: Long, dir: File): File {
    // Hashing the full path keeps same-named files from different folders apart, and the offset in
    // the name gives each delay its own copy.
    val key = src.absolutePath.hashCode().toUInt().toString(16)
    val out = File(dir, "shift_${offsetMs}_${key}_${src.name}")
    // An empty file counts as not yet written and is generated again.
    if (out.exists() && out.length() > 0) return out // già generato, idempotente

    val content = src.readText(Charsets.UTF_8)
    // Only a WEBVTT header selects VTT; any other text is handled as SRT.
    val shifted = if (content.removePrefix("\uFEFF").trimStart().startsWith("WEBVTT", ignoreCase = true)) {
        shiftVtt(content, offsetMs)
    } else {
        shiftSrt(content, offsetMs)
    }
    val tmp = File(dir, out.name + ".tmp")
    tmp.writeText(shifted, Charsets.UTF_8)
    check(tmp.renameTo(out)) { "rename failed: ${out.name}" }
    return out
}

private fun shiftSrt(text: String, offsetMs: Long): String =
    SRT_TS.replace(text) { m -> formatSrt(shiftMs(parseSrt(m), offsetMs)) }

private fun shiftVtt(text: String, offsetMs: Long): String =
    VTT_TS.replace(text) { m -> formatVtt(shiftMs(parseVtt(m), offsetMs)) }

private fun parseSrt(m: MatchResult): Long {
    val (h, min, s, ms) = m.destructured
    return h.toLong() * 3_600_000 + min.toLong() * 60_000 + s.toLong() * 1_000 + ms.toLong()
}

private fun parseVtt(m: MatchResult): Long {
    // The hours group is optional, so 00:01.000 reads as 1000 ms; the output always writes hours.
    val h = m.groups[1]?.value?.toLongOrNull() ?: 0L
    val (_, min, s, ms) = m.destructured
    return h * 3_600_000 + min.toLong() * 60_000 + s.toLong() * 1_000 + ms.toLong()
}

/**
 * Cues pushed before the start are clamped to zero, e.g. 00:00:01,000 with -1500 becomes
 * 00:00:00,000.
 */
private fun shiftMs(tsMs: Long, offsetMs: Long): Long = (tsMs + offsetMs).coerceAtLeast(0L)

private fun formatSrt(tsMs: Long): String {
    val h = tsMs / 3_600_000
    val m = (tsMs % 3_600_000) / 60_000
    val s = (tsMs % 60_000) / 1_000
    val ms = tsMs % 1_000
    return "%02d:%02d:%02d,%03d".format(h, m, s, ms)
}

private fun formatVtt(tsMs: Long): String {
    val h = tsMs / 3_600_000
    val m = (tsMs % 3_600_000) / 60_000
    val s = (tsMs % 60_000) / 1_000
    val ms = tsMs % 1_000
    return "%02d:%02d:%02d.%03d".format(h, m, s, ms)
}
