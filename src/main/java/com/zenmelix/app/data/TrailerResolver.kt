/*
 * Turns a YouTube id into playable stream URLs. It builds a watch URL, fetches stream info through
 * NewPipe, then picks one or two streams from it. NewPipe is set up lazily, once, with a
 * downloader that sends each request through one shared OkHttp client and returns the body as a
 * string. resolvePlayback makes the choice on the IO dispatcher and gives null on any thrown
 * error. resolveUrl keeps only a result that needs no separate audio track.
 */
package com.zenmelix.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Resolves a YouTube trailer id to playable stream URLs using NewPipeExtractor.
 * A muxed (audio+video) stream is preferred; if none is usable, a video-only
 * stream is paired with the highest-bitrate audio stream.
 */
object TrailerResolver {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Volatile private var inited = false

    data class PlaybackSelection(
        val videoUrl: String,
        val audioUrl: String? = null,
    )

    private fun ensureInit() {
        /**
         * Double-checked locking: the volatile flag skips the lock once setup is done, and the
         * second check inside the lock stops two threads from both calling NewPipe.init.
         */
        if (inited) return
        synchronized(this) {
            if (inited) return
            NewPipe.init(object : Downloader() {
                override fun execute(request: Request): Response {
                    val rb = okhttp3.Request.Builder().url(request.url())
                    request.headers().forEach { (k, vs) -> vs.forEach { rb.header(k, it) } }
                    val body = request.dataToSend()
                    if (request.httpMethod() == "POST") {
                        // A POST without data still gets an empty body, because post takes a
                        // non-null body.
                        rb.post((body ?: ByteArray(0)).toRequestBody())
                    } else {
                        rb.get()
                    }
                    // use closes the response once its body has been read into a string.
                    http.newCall(rb.build()).execute().use { resp ->
                        return Response(
                            resp.code,
                            resp.message,
                            resp.headers.toMultimap(),
                            resp.body?.string(),
                            request.url(),
                        )
                    }
                }
            })
            // Set only after init returns, so if init throws, the flag stays false and the next
            // call tries again.
            inited = true
        }
    }

    /** A muxed stream near 720p (fallback: highest available); null if only separate audio/video exists. */
    suspend fun resolveUrl(ytId: String): String? = resolvePlayback(ytId)?.takeIf { it.audioUrl == null }?.videoUrl

    suspend fun resolvePlayback(ytId: String): PlaybackSelection? = withContext(Dispatchers.IO) {
        runCatching {
            ensureInit()
            val info = StreamInfo.getInfo(
                NewPipe.getService(0),
                "https://www.youtube.com/watch?v=$ytId"
            )
            val muxedMp4 = info.videoStreams
                .filter { it.format == MediaFormat.MPEG_4 && !it.isVideoOnly }
            // For example, with muxed MP4 heights 360, 720 and 1080, the 720 stream wins because
            // it falls in 700..760. With only 360 and 480, maxBy picks 480. With no muxed MP4 at
            // all, the first muxed stream of any format is taken in list order.
            val muxed = muxedMp4.firstOrNull { it.height in 700..760 }
                ?: muxedMp4.maxByOrNull { it.height }
                ?: info.videoStreams.firstOrNull { !it.isVideoOnly }
            val muxedUrl = muxed?.url?.takeIf { it.isNotBlank() }
            // A blank URL here falls through to the video-only path.
            if (muxedUrl != null) return@runCatching PlaybackSelection(videoUrl = muxedUrl)

            val videoOnly = info.videoStreams
                .filter { it.isVideoOnly }
                .firstOrNull { it.height in 700..760 }
                ?: info.videoStreams.filter { it.isVideoOnly }.maxByOrNull { it.height }
            val videoOnlyUrl = videoOnly?.url?.takeIf { it.isNotBlank() }
            if (videoOnlyUrl != null) {
                // Only the single highest-bitrate audio stream is tried; if its URL is blank, the
                // video-only stream is dropped and the result is null.
                val bestAudio = info.audioStreams.maxByOrNull { it.averageBitrate }?.url?.takeIf { it.isNotBlank() }
                if (bestAudio != null) {
                    return@runCatching PlaybackSelection(videoUrl = videoOnlyUrl, audioUrl = bestAudio)
                }
            }
            // Reached when neither path gives usable URLs; exceptions also end as null through
            // getOrNull.
            null
        }.getOrNull()
    }
}
