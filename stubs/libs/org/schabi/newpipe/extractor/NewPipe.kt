// Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which is not served
// here. It holds only the members the app calls (data/TrailerResolver.kt): NewPipe.init/getService,
// Downloader/Request/Response, StreamInfo.getInfo with its video and audio streams, MediaFormat.
// Like the real library it does all network work through the Downloader the app installs, and it
// reads YouTube's watch page (ytInitialPlayerResponse) or, failing that, the innertube player
// endpoint; here those hosts are served by the stand-in server.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

/** Entry point: holds the installed [Downloader] and hands out streaming services by id. */
object NewPipe {
    @Volatile private var downloader: Downloader? = null

    @JvmStatic
    fun init(d: Downloader) {
        downloader = d
    }

    @JvmStatic
    fun getDownloader(): Downloader =
        downloader ?: throw IllegalStateException("NewPipe.init was not called")

    /** Service 0 is YouTube, the only service this stand-in knows. */
    @JvmStatic
    fun getService(serviceId: Int): StreamingService {
        if (serviceId != StreamingService.YOUTUBE.serviceId) {
            throw org.schabi.newpipe.extractor.exceptions.ExtractionException("Unknown service id $serviceId")
        }
        return StreamingService.YOUTUBE
    }
}

/** A streaming site the extractor can read. */
class StreamingService private constructor(val serviceId: Int, val name: String) {
    companion object {
        @JvmField val YOUTUBE = StreamingService(0, "YouTube")
    }

    override fun toString(): String = name
}
