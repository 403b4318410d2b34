// Stand-in for NewPipe Extractor's MediaFormat (see NewPipe.kt in this folder).
package org.schabi.newpipe.extractor

/** Container formats of extracted streams, with their MIME type and file suffix. */
enum class MediaFormat(val id: Int, val formatName: String, val suffix: String, val mimeType: String) {
    MPEG_4(0x0, "MPEG-4", "mp4", "video/mp4"),
    v3GPP(0x10, "3GPP", "3gp", "video/3gpp"),
    WEBM(0x20, "WebM", "webm", "video/webm"),
    M4A(0x100, "m4a", "m4a", "audio/mp4"),
    WEBMA(0x200, "WebM", "webm", "audio/webm"),
    MP3(0x300, "MP3", "mp3", "audio/mpeg"),
    OPUS(0x400, "opus", "opus", "audio/opus");

    companion object {
        /** The format of a YouTube "mimeType" value such as `video/mp4; codecs="avc1.64001F"`. */
        @JvmStatic
        fun fromMimeType(mimeType: String?): MediaFormat? {
            val base = mimeType?.substringBefore(';')?.trim()?.lowercase() ?: return null
            return values().firstOrNull { it.mimeType == base }
        }
    }
}
