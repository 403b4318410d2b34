// Stand-in for NewPipe Extractor's StreamInfo and stream classes (see ../NewPipe.kt). getInfo reads
// the watch page's ytInitialPlayerResponse through the installed Downloader and, when the page has
// none, asks the innertube player endpoint; "formats" become muxed video streams, and
// "adaptiveFormats" become video-only or audio streams.
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/** A playable stream; [url] is where its media is fetched. */
abstract class Stream(val url: String?, val format: MediaFormat?) {
    /** The same value as [url], under the newer extractor name. */
    val content: String? get() = url
}

class VideoStream(
    url: String?,
    format: MediaFormat?,
    val isVideoOnly: Boolean,
    val height: Int,
    val width: Int,
    val fps: Int,
    val bitrate: Int,
    val resolution: String,
    val itag: Int,
) : Stream(url, format)

class AudioStream(
    url: String?,
    format: MediaFormat?,
    val averageBitrate: Int,
    val itag: Int,
) : Stream(url, format)

/** What the extractor knows about one video. */
class StreamInfo(
    val service: StreamingService,
    val id: String,
    val url: String,
    val name: String,
    val uploaderName: String,
    val duration: Long,
    val videoStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    val videoOnlyStreams: List<VideoStream>,
) {
    companion object {
        private val PLAYER_RESPONSE = Regex("""ytInitialPlayerResponse\s*=\s*(\{.*?\});\s*(?:var\s|</script>)""", RegexOption.DOT_MATCHES_ALL)
        private val API_KEY = Regex(""""INNERTUBE_API_KEY"\s*:\s*"([^"]+)"""")
        private val CLIENT_VERSION = Regex(""""INNERTUBE_CLIENT_VERSION"\s*:\s*"([^"]+)"""")
        private val VIDEO_ID = Regex("""(?:[?&]v=|youtu\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{6,})""")

        @JvmStatic
        @Throws(ExtractionException::class, java.io.IOException::class)
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val id = VIDEO_ID.find(url)?.groupValues?.get(1) ?: throw ExtractionException("Not a video URL: $url")
            val downloader = NewPipe.getDownloader()
            val page = downloader.get(
                "https://www.youtube.com/watch?v=$id",
                mapOf("Accept-Language" to listOf("en-US,en;q=0.9")),
            )
            val html = if (page.responseCode() in 200..299) page.responseBody() else ""
            val player = PLAYER_RESPONSE.find(html)?.groupValues?.get(1)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.takeIf { it.has("streamingData") }
                ?: innertubePlayer(id, html)
            val status = player.optJSONObject("playabilityStatus")
            // Every status other than OK becomes a plain ContentNotAvailableException in this
            // stub, while the real extractor throws more specific subclasses, for example for
            // private or age-restricted videos.
            if (status != null && status.optString("status", "OK") != "OK") {
                throw ContentNotAvailableException(status.optString("reason", "Video unavailable"))
            }
            val details = player.optJSONObject("videoDetails") ?: JSONObject()
            val streaming = player.optJSONObject("streamingData") ?: throw ExtractionException("No streaming data for $id")
            val muxed = mutableListOf<VideoStream>()
            val videoOnly = mutableListOf<VideoStream>()
            val audio = mutableListOf<AudioStream>()
            // Formats that carry only a signatureCipher and no url get a null url in this stub, in
            // both the video and the audio lists, while the real extractor deciphers such formats
            // into playable URLs.
            streaming.optJSONArray("formats")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { muxed += videoStream(it, videoOnly = false) }
            }
            streaming.optJSONArray("adaptiveFormats")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val f = arr.optJSONObject(i) ?: continue
                    if (f.optString("mimeType").startsWith("audio/")) {
                        audio += AudioStream(
                            f.optString("url").takeIf { it.isNotBlank() },
                            MediaFormat.fromMimeType(f.optString("mimeType")),
                            f.optInt("averageBitrate", f.optInt("bitrate")),
                            f.optInt("itag"),
                        )
                    } else {
                        videoOnly += videoStream(f, videoOnly = true)
                    }
                }
            }
            return StreamInfo(
                service = service,
                id = id,
                url = "https://www.youtube.com/watch?v=$id",
                name = details.optString("title"),
                uploaderName = details.optString("author"),
                duration = details.optString("lengthSeconds").toLongOrNull() ?: 0L,
                // As in the extractor, videoStreams lists the muxed streams first, then the
                // video-only ones (flagged by isVideoOnly).
                videoStreams = muxed + videoOnly,
                audioStreams = audio,
                videoOnlyStreams = videoOnly,
            )
        }

        private fun videoStream(f: JSONObject, videoOnly: Boolean): VideoStream {
            val height = f.optInt("height")
            return VideoStream(
                url = f.optString("url").takeIf { it.isNotBlank() },
                format = MediaFormat.fromMimeType(f.optString("mimeType")),
                isVideoOnly = videoOnly,
                height = height,
                width = f.optInt("width"),
                fps = f.optInt("fps", 30),
                bitrate = f.optInt("bitrate"),
                resolution = f.optString("qualityLabel").ifBlank { "${height}p" },
                itag = f.optInt("itag"),
            )
        }

        /** The innertube player endpoint, used when the watch page carries no player response. */
        private fun innertubePlayer(id: String, html: String): JSONObject {
            val key = API_KEY.find(html)?.groupValues?.get(1)
            val version = CLIENT_VERSION.find(html)?.groupValues?.get(1) ?: "2.20240101.00.00"
            val body = JSONObject()
                .put("videoId", id)
                .put("context", JSONObject().put("client", JSONObject().put("clientName", "WEB").put("clientVersion", version)))
            val url = "https://youtubei.googleapis.com/youtubei/v1/player" + (key?.let { "?key=$it" } ?: "")
            val resp = NewPipe.getDownloader().post(
                url,
                mapOf("Content-Type" to listOf("application/json")),
                body.toString().toByteArray(Charsets.UTF_8),
            )
            if (resp.responseCode() !in 200..299) throw ExtractionException("Player endpoint answered ${resp.responseCode()}")
            return runCatching { JSONObject(resp.responseBody()) }.getOrElse { throw ExtractionException("Unreadable player response", it) }
        }
    }
}
