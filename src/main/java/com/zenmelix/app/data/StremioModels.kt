package com.zenmelix.app.data

/** The resolution tag found in the stream's name or title, upper-cased; null if none. */
fun streamQualityLabel(stream: StreamItem): String? {
    val text = listOfNotNull(stream.name, stream.title).joinToString(" ")
    // Word boundaries stop matches inside longer tokens. The first match wins, and name is
    // searched before title.
    return Regex("""\b(2160p|1440p|1080p|720p|480p|360p|4K)\b""", RegexOption.IGNORE_CASE)
        .find(text)?.value?.uppercase()
}
