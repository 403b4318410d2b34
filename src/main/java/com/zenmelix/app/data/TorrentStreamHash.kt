package com.zenmelix.app.data

import java.net.URLDecoder

/**
 * Extracts the single 40-hex BTIH from a `magnet:` URI. Accepts the hex form as well as the
 * 32-char base32 form. Returns null when the URI isn't a magnet or has no usable hash. If several
 * `xt=urn:btih:` params appear but all decode to the same hash it is returned; conflicting hashes
 * return null.
 */
public fun torrentHashFromMagnet(url: String?): String? {
    if (url == null || !url.startsWith("magnet:?", ignoreCase = true)) return null
    return url.substringAfter('?').substringBefore('#').split('&')
        .mapNotNull { param ->
            if (param.substringBefore('=').equals("xt", ignoreCase = true)) {
                // Malformed percent-encoding makes decode throw, and that parameter is then
                // dropped.
                runCatching {
                    URLDecoder.decode(
                        param.substringAfter('=', ""),
                        "UTF-8",
                    )
                }.getOrNull()
            } else {
                null
            }
        }
        .filter { it.startsWith("urn:btih:", ignoreCase = true) }
        .mapNotNull { decoded ->
            val value = decoded.substringAfterLast(':')
            when {
                // Lowercased so that hex and base32 forms of one hash collapse under distinct().
                value.matches(Regex("[0-9a-fA-F]{40}")) -> value.lowercase()
                // 32 chars × 5 bits = 160 bits = 20 bytes = 40 hex chars.
                value.matches(Regex("[a-zA-Z2-7]{32}")) -> base32BtihToHex(value)
                else -> null
            }
        }
        .distinct()
        .singleOrNull()
}

/** Decodes a 32-char RFC-4648 base32 info-hash to its 40-hex form. */
private fun base32BtihToHex(b32: String): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val bytes = ArrayList<Int>(20)
    var bits = 0
    var value = 0
    for (c in b32.uppercase()) {
        // High bits of `value` shift out and overflow harmlessly. Only the lowest bits+8 bits are
        // ever read.
        value = (value shl 5) or alphabet.indexOf(c)
        bits += 5
        if (bits >= 8) {
            bits -= 8
            bytes.add((value shr bits) and 0xFF)
        }
    }
    return bytes.joinToString("") { "%02x".format(it) }
}
